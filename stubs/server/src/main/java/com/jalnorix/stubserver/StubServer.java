/*
 * Stand-in of the app's remote servers for local runs and tests: one small HTTP server on
 * 127.0.0.1 answering, in the shapes the app's code reads, the translation engines (Google,
 * Microsoft, DeepL, OpenAI-compatible chat, the account proxy models, BabelFast, HY-MT), the account
 * server (sign-in, profile, orders, rewards, sync data), the image-translation gateway and the
 * dictionary/update manifests. It is not the real services: translation is done word by word from
 * data/words.tsv, sign-in accepts only the users of data/users.json, billing answers unpaid (every
 * user stays free), and the image gateway gives back a plain image made from the upload.
 *
 * Tests start it in-process and set the JVM property jalnorix.server to baseUrl(); the app then sends
 * its fixed server addresses here with their paths unchanged, so routing is by path.
 * Data folder: constructor argument, else the system property jalnorix.stub.data, else
 * stubs/server/data relative to the working directory.
 * On its own: java -cp <classes>:<android-all jar> com.jalnorix.stubserver.StubServer 8765
 */
package com.jalnorix.stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** One endpoint: answers one request. */
    public interface Handler {
        void handle(Req r) throws Exception;
    }

    private final int requestedPort;
    private final Path dataDir;
    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = new ConcurrentHashMap<>();
    private final Map<String, Handler> suffixes = new ConcurrentHashMap<>();
    private final Map<String, Object[]> failures = new ConcurrentHashMap<>();
    private final AccountEndpoints accounts;
    private final EngineEndpoints engines;
    private HttpServer server;
    private ExecutorService executor;
    volatile boolean log;

    public StubServer(int port) throws IOException {
        this(port, Paths.get(System.getProperty("jalnorix.stub.data", "stubs/server/data")));
    }

    public StubServer(int port, Path dataDir) throws IOException {
        if (!Files.isDirectory(dataDir)) {
            throw new IOException("stub server data folder not found: " + dataDir.toAbsolutePath()
                    + " (set -Djalnorix.stub.data=<path to stubs/server/data>)");
        }
        this.requestedPort = port;
        this.dataDir = dataDir;
        Words words = new Words(dataDir.resolve("words.tsv"));
        try {
            accounts = new AccountEndpoints(this, dataDir);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad stub server data file in " + dataDir + ": " + e.getMessage(), e);
        }
        engines = new EngineEndpoints(this, words, accounts);
        new ManifestEndpoints(this, words, dataDir);
        new SubtitleEndpoints(this, dataDir);
        new ImageEndpoints(this, accounts);
        new DocsEndpoints(this, words, accounts);
        new BrowserEndpoints(this, dataDir);
    }

    /**
     * Adds an endpoint. "/a/b" matches that path only, "/a/*" every path under /a/, and
     * "* /b" (written without the space) every path ending in /b. Exact paths win, then the longest
     * prefix, then suffixes.
     */
    public void route(String path, Handler handler) {
        if (path.endsWith("*")) prefixes.put(path.substring(0, path.length() - 1), handler);
        else if (path.startsWith("*")) suffixes.put(path.substring(1), handler);
        else exact.put(path, handler);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            try {
                dispatch(new Req(ex, baseUrl()));
            } catch (Throwable e) {
                try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public Path dataDir() { return dataDir; }

    /**
     * For tests only: makes the user with this e-mail paid (plan "pro", 30 days) or free again.
     * Nothing in the app, its start or this server calls it; without it every user stays free.
     */
    public void setPaid(String email, boolean paid) { setPlan(email, paid ? "pro" : null); }

    /** For tests only, as setPaid: gives the user the member level [plan] (e.g. "premium"), or free for null. */
    public void setPlan(String email, String plan) { accounts.setPlan(email, plan); }

    /** For tests only: the next request whose path ends with [path] answers [status] with [body]. */
    public void failNext(String path, int status, String body) { failures.put(path, new Object[] {status, body}); }

    /** For tests only: every HY-MT access token issued so far is expired (the gateway answers 401). */
    public void expireAccessTokens() { engines.expireAccessTokens(); }

    private void dispatch(Req r) throws Exception {
        if (log) System.out.println(r.method + " " + r.ex.getRequestURI());
        for (Map.Entry<String, Object[]> f : failures.entrySet()) {
            if (r.path.endsWith(f.getKey()) && failures.remove(f.getKey()) != null) {
                String body = (String) f.getValue()[1];
                r.send((Integer) f.getValue()[0], body.startsWith("{") || body.startsWith("[")
                        ? "application/json" : "text/plain; charset=utf-8", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return;
            }
        }
        Handler h = exact.get(r.path);
        if (h == null) {
            h = prefixes.entrySet().stream().filter(e -> r.path.startsWith(e.getKey()))
                    .max(Comparator.comparingInt(e -> e.getKey().length())).map(Map.Entry::getValue).orElse(null);
        }
        if (h == null) {
            h = suffixes.entrySet().stream().filter(e -> r.path.endsWith(e.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        if (h == null) {
            r.json(404, new JSONObject().put("code", 404).put("message", "no stand-in endpoint for " + r.path));
            return;
        }
        try {
            h.handle(r);
        } catch (JSONException e) {
            r.json(400, new JSONObject().put("code", 400).put("message", "malformed JSON: " + e.getMessage()));
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        s.log = true;
        s.start();
        System.out.println("Stand-in server on " + s.baseUrl() + " (data " + s.dataDir.toAbsolutePath()
                + "); run the app with -Djalnorix.server=" + s.baseUrl());
    }
}
