package com.dorbefen.locationmanager.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A test HTTP server on 127.0.0.1 that records each request and answers with {@link #status}. */
public class LoopbackServer implements AutoCloseable {
    public static class Request {
        public final String method;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String path;

        /**
         * Returns the first value, or null if the header is absent. Names must be given as the JDK
         * Headers class stores them, for example "X-api-key".
         */
        public String header(String name) {
            List<String> v = headers.get(name);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        }
    }

    public final HttpServer server;
    /**
     * The handler thread appends while the test thread reads, so a copy-on-write list lets the
     * test iterate without locking.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * status and responder are set by the test thread and read on the server thread, hence
     * volatile.
     */
    public volatile int status = 200;
    /** Answers a request with {status, body}; by default {@link #status} and a small JSON body. */
    public volatile Function<Request, Object[]> responder = r -> new Object[]{status, "{\"ok\":true}"};

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders(), body);
            request.path = exchange.getRequestURI().getPath();
            // The request is recorded before the responder runs, so a test polling requests sees
            // it even while a blocking responder holds back the reply.
            requests.add(request);
            Object[] reply = responder.apply(request);
            byte[] answer = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // reply[0] must be an Integer and reply[1] a String. The content length is the UTF-8
            // byte count.
            exchange.sendResponseHeaders((Integer) reply[0], answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
