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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Noah ad server, which can't be had here: a small HTTP server on 127.0.0.1.
 * It serves the files it is given (404 for any other path) and keeps every request it received.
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
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Map<String, String> types = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    /** Starts on the given port of 127.0.0.1; 0 takes any free port. */
    public NoahAdServer(int port) throws IOException {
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
        byte[] file = files.get(path);
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            send(exchange, 200, types.get(path), file);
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
