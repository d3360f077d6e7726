// Stand-in for the app's own feedback server (the support chat and refund requests), which cannot be
// reached here. It keeps what it is sent, per user, in memory, on a LocalFileServer:
//   GET  feedback/messages?user=&after=&limit=   messages after an id, oldest first, and whether more follow
//   POST feedback/send {user, content}           stores the text and answers with an auto reply
//   POST feedback/question {user, questionId}    the answer of a question support offered (404 if none)
//   GET  feedback/refunds?user=                  the user's refund requests
//   POST feedback/refund {user, refund}          stores a new request or changes the one with its id
//   POST feedback {appName, content, contact, type}  keeps a one-off report (such as an uninstall reason)
package localserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackServer {
    public static final String AUTO_REPLY = "We have received your message and will reply here soon.";
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, List<ObjectNode>> messages = new HashMap<>();
    private final Map<String, List<ObjectNode>> refunds = new HashMap<>();
    private final List<JsonNode> reports = new ArrayList<>();
    private long nextId = 1;

    public FeedbackServer(LocalFileServer server) {
        server.handle("/feedback", this::serve);
    }

    /** Support's side: a reply to the user, optionally offering common questions ({id, question, answer}). */
    public synchronized ObjectNode reply(String user, String content, List<ObjectNode> questions) {
        ObjectNode message = add(user, 1, content);
        if (questions != null) {
            message.putArray("questions").addAll(questions);
        }
        return message;
    }

    /** Support's side: a message that offers the refund request form. */
    public synchronized ObjectNode offerRefund(String user, String content) {
        return add(user, 5, content);
    }

    /** The one-off reports received, oldest first. */
    public synchronized List<JsonNode> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<ObjectNode> messagesOf(String user) {
        return new ArrayList<>(messages.getOrDefault(user, new ArrayList<>()));
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonNode body = "POST".equals(exchange.getRequestMethod()) ? mapper.readTree(exchange.getRequestBody()) : null;
        ObjectNode result = mapper.createObjectNode();
        if (path.equals("/feedback") && body != null) {
            reports.add(body);
        } else if (path.endsWith("/messages")) {
            List<ObjectNode> all = messages.getOrDefault(query.get("user"), new ArrayList<>());
            long after = Long.parseLong(query.getOrDefault("after", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            ArrayNode page = result.putArray("messages");
            int left = 0;
            for (ObjectNode message : all) {
                if (message.get("msgId").asLong() > after) {
                    if (page.size() < limit) page.add(message); else left++;
                }
            }
            result.put("hasMore", left > 0);
        } else if (path.endsWith("/send") && body != null) {
            String user = body.path("user").asText();
            result.putArray("messages").add(add(user, 0, body.path("content").asText())).add(add(user, 2, AUTO_REPLY));
        } else if (path.endsWith("/question") && body != null) {
            String user = body.path("user").asText();
            String answer = findAnswer(user, body.path("questionId").asLong());
            if (answer == null) {
                send(exchange, 404, null);
                return;
            }
            result.putArray("messages").add(add(user, 1, answer));
        } else if (path.endsWith("/refund") && body != null) {
            List<ObjectNode> list = refunds.computeIfAbsent(body.path("user").asText(), k -> new ArrayList<>());
            ObjectNode refund = (ObjectNode) body.path("refund");
            if (!refund.hasNonNull("id")) {
                refund.put("id", String.valueOf(nextId++));
                refund.put("status", 0);
            }
            list.removeIf(r -> r.get("id").asText().equals(refund.get("id").asText()));
            list.add(refund);
            result.putArray("refundProgress").addAll(list);
        } else if (path.endsWith("/refunds")) {
            result.putArray("refundProgress").addAll(refunds.getOrDefault(query.get("user"), new ArrayList<>()));
        } else {
            send(exchange, 404, null);
            return;
        }
        send(exchange, 200, mapper.writeValueAsBytes(result));
    }

    private ObjectNode add(String user, int type, String content) {
        ObjectNode message = mapper.createObjectNode();
        message.put("msgId", nextId++);
        message.put("type", type);
        message.put("content", content);
        message.put("time", System.currentTimeMillis());
        messages.computeIfAbsent(user, k -> new ArrayList<>()).add(message);
        return message;
    }

    private String findAnswer(String user, long questionId) {
        for (ObjectNode message : messages.getOrDefault(user, new ArrayList<>())) {
            for (JsonNode question : message.path("questions")) {
                if (question.path("id").asLong() == questionId) {
                    return question.path("answer").asText();
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
