/*
 * Stand-in for the app's notice server (its real host can't be had): an HTTP server on this machine's loopback
 * address, on a free port, that answers from the notices it holds (the last one added is the newest).
 *   /app_notice.jsp               (intro)        {"RESULT":0,"DATA":{"id","title","content"}}, the newest notice;
 *                                                 {"RESULT":1} while it holds none
 *   /service/app_notice_list.jsp  (notice list)  {"RESULT":0,"DATA":[{"title","uptime","content"}, ...]}, newest first
 * The language and version parameters are not used. The app reaches it when the system property notice.server
 * is url() (see net.selladex.HttpClientProvider).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeServer {
    private final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public NoticeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app_notice.jsp", exchange -> {
            JSONObject reply = new JSONObject();
            try {
                if (notices.isEmpty()) {
                    reply.put("RESULT", 1);
                } else {
                    JSONObject newest = notices.get(notices.size() - 1);
                    reply.put("RESULT", 0).put("DATA", new JSONObject().put("id", newest.get("id"))
                            .put("title", newest.get("title")).put("content", newest.get("content")));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(exchange, reply);
        });
        server.createContext("/service/app_notice_list.jsp", exchange -> {
            JSONArray list = new JSONArray();
            JSONObject reply = new JSONObject();
            try {
                for (int i = notices.size() - 1; i >= 0; i--) {
                    JSONObject notice = notices.get(i);
                    list.put(new JSONObject().put("title", notice.get("title"))
                            .put("uptime", notice.get("uptime")).put("content", notice.get("content")));
                }
                reply.put("RESULT", 0).put("DATA", list);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(exchange, reply);
        });
        server.start();
    }

    /** Holds a notice; it becomes the newest. uptime is its date as the list shows it. */
    public void add(int id, String title, String uptime, String content) throws JSONException {
        notices.add(new JSONObject().put("id", id).put("title", title).put("uptime", uptime).put("content", content));
    }

    /** The value for the notice.server property: http://127.0.0.1:port. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
