// Stand-in for the app's pro-pass server, which cannot be reached here: the two calls that
// com.weltetec.xt.server.ReqManager makes, answered on a LocalFileServer from the accounts it has
// been given. insert registers an account (a running number, and whether it is new); restore tells
// whether the account is registered and how often it has been restored (count).
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ProPassServer {
    private static class Account {
        long no;
        long gmtCreate;
        int count;
    }

    private final Map<String, Account> accounts = new HashMap<>();

    public ProPassServer(LocalFileServer server) {
        server.handle("/dranetra/insert", exchange -> answer(exchange, insert(formData(exchange))));
        server.handle("/dranetra/restore", exchange -> answer(exchange, restore(formData(exchange))));
    }

    private synchronized JSONObject insert(JSONObject request) {
        String uuid = request.getString("uuid");
        Account account = accounts.get(uuid);
        boolean newUser = account == null;
        if (newUser) {
            account = new Account();
            account.no = accounts.size() + 1;
            account.gmtCreate = System.currentTimeMillis();
            accounts.put(uuid, account);
        }
        JSONObject body = new JSONObject();
        body.put("no", account.no);
        body.put("newUser", newUser);
        return body;
    }

    private synchronized JSONObject restore(JSONObject request) {
        Account account = accounts.get(request.getString("uuid"));
        JSONObject body = new JSONObject();
        body.put("isDraneTra", account != null);
        if (account != null) {
            account.count++;
            body.put("no", account.no);
            body.put("count", account.count);
            body.put("gmtCreate", account.gmtCreate);
        }
        return body;
    }

    /** The JSON the app sends as the multipart form field "data". */
    private static JSONObject formData(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int name = text.indexOf("name=\"data\"");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--", start);
        return name < 0 || end < 0 ? new JSONObject() : JSON.parseObject(text.substring(start, end));
    }

    /** A ResponseBean: resultCode 0 (MISC_SUCCESS) with the body as a JSON string. */
    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        JSONObject bean = new JSONObject();
        bean.put("resultCode", 0);
        bean.put("data", body.toJSONString());
        byte[] bytes = bean.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
