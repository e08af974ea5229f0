/*
 * Stand-in for the Hi Chat server, which can't be had here. It serves the two calls the app makes
 * on https://app.chat.example, over TLS on 127.0.0.1:443 with the self-signed certificate that the
 * build makes (system property chat.keystore):
 *   GET /api/notifications?after=<id>  the messages it holds with a larger id, as
 *                                      {"messages":[{"id","roomId","chatName","preview"}]}
 *   GET /api/attachments/<id>          the bytes it holds for that id, with their Content-Type
 * Both want "Authorization: Bearer <token>" with its token (else 401); an unknown attachment is 404.
 * It holds only what its starter gives it. The test JVM reaches it through settings alone: a hosts
 * file maps app.chat.example to 127.0.0.1 and the trust store holds its certificate.
 */
package local.im.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer implements AutoCloseable {
    private final String token;
    private final HttpsServer server;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Object[]> attachments = new HashMap<>();

    public ChatServer(String token) throws IOException, GeneralSecurityException {
        this.token = token;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("chat.keystore"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/notifications", this::notifications);
        server.createContext("/api/attachments/", this::attachment);
        server.start();
    }

    public synchronized void message(long id, long roomId, String chatName, String preview) throws JSONException {
        messages.add(new JSONObject().put("id", id).put("roomId", roomId).put("chatName", chatName).put("preview", preview));
    }

    public synchronized void attachment(String id, String type, byte[] bytes) {
        attachments.put(id, new Object[]{type, bytes});
    }

    @Override public void close() {
        server.stop(0);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        reply(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void notifications(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String query = exchange.getRequestURI().getQuery();
        long after;
        try {
            after = Long.parseLong(query != null && query.startsWith("after=") ? query.substring(6) : "0");
        } catch (NumberFormatException invalid) {
            reply(exchange, 400, "text/plain", "bad after".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray found = new JSONArray();
        synchronized (this) {
            for (JSONObject message : messages) if (message.optLong("id") > after) found.put(message);
        }
        String body;
        try {
            body = new JSONObject().put("messages", found).toString();
        } catch (JSONException error) {
            throw new IOException(error);
        }
        reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void attachment(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Object[] held;
        synchronized (this) {
            held = attachments.get(exchange.getRequestURI().getPath().substring("/api/attachments/".length()));
        }
        if (held == null) reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else reply(exchange, 200, (String) held[0], (byte[]) held[1]);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
