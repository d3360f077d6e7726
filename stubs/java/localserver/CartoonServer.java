// Stand-in for the app's cartoon (AI avatar) server, which cannot be reached here: the calls that
// app.billing.CartoonManager makes, answered on a LocalFileServer. An upload is stored (its bytes
// inverted back), a task turns the stored photo into a flat-colour "cartoon" (colours cut to a
// few levels per channel, fewer for higher style types) and the result is served as a JPEG
// under /cartoon/files/. Replies are ResponseBeans: resultCode 0 with the body as a JSON string.
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class CartoonServer {
    private final LocalFileServer server;
    private final Map<String, BufferedImage> uploads = new HashMap<>();
    private final Map<String, byte[]> results = new HashMap<>();
    private final Map<String, Integer> pendingPolls = new HashMap<>();
    private int nextId = 1;
    /** How many result queries of a task answer NOT_COMPLETE before it is done. */
    public int pollsUntilDone;
    /** When true the state call reports the free channel closed. */
    public boolean freeChannelDisabled;

    public CartoonServer(LocalFileServer server) {
        this.server = server;
        server.handle("/cartoon/domain", exchange -> answer(exchange, domain()));
        server.handle("/cartoon/state", exchange -> answer(exchange, state()));
        server.handle("/cartoon/upload", exchange -> answer(exchange, upload(exchange)));
        server.handle("/cartoon/commit", exchange -> answer(exchange, commit(formData(exchange))));
        server.handle("/cartoon/result", exchange -> answer(exchange, result(formData(exchange))));
        server.handle("/cartoon/cancel", exchange -> answer(exchange, cancel(formData(exchange))));
        server.handle("/cartoon/files/", this::serveResult);
    }

    public synchronized int taskCount() {
        return results.size();
    }

    private JSONObject domain() {
        JSONObject body = new JSONObject();
        body.put("cn", new String[]{server.baseUrl()});
        body.put("other", new String[]{server.baseUrl()});
        return body;
    }

    private synchronized JSONObject state() {
        JSONObject body = new JSONObject();
        body.put("vipChannelDisabled", false);
        body.put("freeChannelDisabled", freeChannelDisabled);
        return body;
    }

    private synchronized JSONObject upload(HttpExchange exchange) throws IOException {
        byte[] data = filePart(exchange.getRequestBody().readAllBytes());
        if (data == null) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ~data[i];
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return null;
        }
        String name = "upload-" + (nextId++);
        uploads.put(name, image);
        JSONObject body = new JSONObject();
        body.put("fileUrl", name);
        return body;
    }

    private synchronized JSONObject commit(JSONObject request) throws IOException {
        BufferedImage image = uploads.get(request.getString("img"));
        if (image == null) {
            return null;
        }
        int levels = Math.max(2, 6 - Math.max(0, request.getIntValue("tt")) % 4);
        String taskId = "task-" + (nextId++);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(posterize(image, levels), "jpg", out);
        results.put(taskId, out.toByteArray());
        pendingPolls.put(taskId, pollsUntilDone);
        JSONObject body = new JSONObject();
        body.put("taskId", taskId);
        body.put("pos", 0);
        return body;
    }

    private synchronized JSONObject result(JSONObject request) {
        String taskId = request.getString("key");
        JSONObject bean = new JSONObject();
        if (!results.containsKey(taskId)) {
            bean.put("resultCode", -102);
            bean.put("data", "INVALID PARAMS");
        } else if (pendingPolls.get(taskId) > 0) {
            pendingPolls.put(taskId, pendingPolls.get(taskId) - 1);
            bean.put("resultCode", -112);
            bean.put("data", "NOT COMPLETE");
        } else {
            bean.put("resultCode", 100);
            bean.put("data", server.baseUrl() + "cartoon/files/" + taskId + ".jpg");
        }
        JSONObject map = new JSONObject();
        map.put(taskId, bean);
        JSONObject body = new JSONObject();
        body.put("results", map);
        return body;
    }

    private synchronized JSONObject cancel(JSONObject request) {
        String taskId = request.getString("key");
        results.remove(taskId);
        pendingPolls.remove(taskId);
        JSONObject body = new JSONObject();
        body.put("vipGift", 0);
        body.put("free", 1);
        body.put("extraBuy", 0);
        return body;
    }

    private void serveResult(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String taskId = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        byte[] bytes;
        synchronized (this) {
            bytes = results.get(taskId);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Each channel cut to the given number of evenly spaced levels. */
    static BufferedImage posterize(BufferedImage image, int levels) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        float step = 255f / (levels - 1);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = Math.round(Math.round(((rgb >> 16) & 0xff) / step) * step);
                int g = Math.round(Math.round(((rgb >> 8) & 0xff) / step) * step);
                int b = Math.round(Math.round((rgb & 0xff) / step) * step);
                out.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        if (name < 0) {
            return null;
        }
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--", start);
        if (start < 4 || end < 0) {
            return null;
        }
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    /** The JSON the app sends as the multipart form field "data". */
    private static JSONObject formData(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int name = text.indexOf("name=\"data\"");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--", start);
        return name < 0 || end < 0 ? new JSONObject() : JSON.parseObject(text.substring(start, end));
    }

    /** A ResponseBean: resultCode 0 with the body as a JSON string, or -102 when body is null. */
    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        JSONObject bean = new JSONObject();
        bean.put("resultCode", body == null ? -102 : 0);
        bean.put("data", body == null ? "INVALID PARAMS" : body.toJSONString());
        byte[] bytes = bean.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
