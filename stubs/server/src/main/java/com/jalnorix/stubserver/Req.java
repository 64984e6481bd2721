/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * Req: one request to the stand-in server and the ways to answer it (JSON, HTML, server-sent events).
 */
package com.jalnorix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class Req {
    public final HttpExchange ex;
    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final String body;
    /** The request body as sent (uploads). */
    public final byte[] bytes;
    private final String fallbackBase;

    Req(HttpExchange ex, String fallbackBase) throws IOException {
        this.ex = ex;
        this.fallbackBase = fallbackBase;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        bytes = ex.getRequestBody().readAllBytes();
        body = new String(bytes, StandardCharsets.UTF_8);
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public String q(String name) { return query.get(name); }

    public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    /** The request body as a JSON object; a malformed body answers 400 through the dispatcher. */
    public JSONObject json() throws JSONException { return new JSONObject(body.isBlank() ? "{}" : body); }

    /** "http://host:port" as the client addressed this server, for links handed back to it. */
    public String base() {
        String host = header("Host");
        return host == null || host.isBlank() ? fallbackBase : "http://" + host;
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public void json(int status, Object json) throws IOException {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void html(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a text/event-stream answer; write each event with {@link Sse#data} and close it. */
    public Sse sse() throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        return new Sse(ex.getResponseBody());
    }

    public static final class Sse implements AutoCloseable {
        private final OutputStream out;

        Sse(OutputStream out) { this.out = out; }

        public void data(String data) throws IOException {
            out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void close() throws IOException { out.close(); }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
