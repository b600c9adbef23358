/*
 * Every request is logged to received before routing, so failed or unknown requests are recorded
 * too. A POST under /video/ goes to answerVideo, which decodes the form body into a sorted map,
 * pulls out signature and recomputes the hex HMAC over the remaining pairs. A missing key or
 * signature gives 403, an unparsable or missing position or duration gives 400, and a signed
 * report to any other /video/ path gives 404. Other requests are answered from the files
 * registered with serve, keyed by path without the query. Each answer goes through send, which
 * closes the response body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Noah ad server, which can't be had here: a small HTTP server on 127.0.0.1.
 * It serves the files it is given (404 for any other path), answers the SDK's signed video reports
 * (POST /video/complete and /video/stop) from what they carry, and keeps every request it received.
 * A report whose signature does not check out under the server's key gets 403.
 */
public class NoahAdServer implements Closeable {

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String uri;
        public final String contentType;
        public final byte[] body;

        Received(String method, String uri, String contentType, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.contentType = contentType;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final String secretKey;
    private final Map<String, String> types = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    /** Starts on the given port of 127.0.0.1 (0 takes any free port), with no signing key. */
    public NoahAdServer(int port) throws IOException {
        this(port, null);
    }

    /** Starts on the given port of 127.0.0.1, checking video reports with secretKey. */
    public NoahAdServer(int port, String secretKey) throws IOException {
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Serves body at path with the given content type. */
    public void serve(String path, String contentType, byte[] body) {
        files.put(path, body);
        types.put(path, contentType);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body));
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/video/")) {
            answerVideo(exchange, path, body);
            return;
        }
        byte[] file = files.get(path);
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            send(exchange, 200, types.get(path), file);
        }
    }

    private void answerVideo(HttpExchange exchange, String path, byte[] body) throws IOException {
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String signature = params.remove("signature");
        JSONObject answer = new JSONObject();
        try {
            if (secretKey == null || signature == null || !signature.equals(sign(params))) {
                answer.put("error", "bad signature");
                send(exchange, 403, "application/json", answer.toString().getBytes());
                return;
            }
            answer.put("video_id", params.get("video_id")).put("uid", params.get("uid"))
                    .put("game_user_id", params.get("game_user_id"));
            if (path.equals("/video/complete")) {
                answer.put("result", "complete");
            } else if (path.equals("/video/stop")) {
                int position = Integer.parseInt(params.get("position"));
                int duration = Integer.parseInt(params.get("duration"));
                answer.put("result", "stop").put("position", position).put("duration", duration);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
                return;
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes());
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes());
    }

    /** Hex HMAC-SHA256 of the "key=value" pairs in key order joined by "&". */
    private String sign(TreeMap<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
