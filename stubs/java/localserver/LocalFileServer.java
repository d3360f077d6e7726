// Stand-in for the app's own servers (its resource CDN and API), which cannot be reached here: a
// small HTTP server on this machine that serves the files under one folder, by path. Point the app
// at it with the setting app.server.url (AppHelper.SERVER_URL_PROPERTY), e.g.
//   java -cp target/classes localserver.LocalFileServer <folder> <port>
// Other server parts can add their own paths with handle().
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalFileServer {
    private final File root;
    private final HttpServer server;

    /** port 0 picks a free port. */
    public LocalFileServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
    }

    public LocalFileServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, ending in '/', that the app's setting points at. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Serves requests under path with handler instead of from the folder. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
        if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalFileServer server = new LocalFileServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("serving " + server.root + " at " + server.baseUrl());
    }
}
