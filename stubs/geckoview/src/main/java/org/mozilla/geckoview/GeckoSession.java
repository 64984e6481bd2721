// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. A session fetches pages for real (http(s) and file:
// over java.net on a background thread, data: decoded, about:blank empty), keeps the page as a
// jsoup Document (no script runs), and calls its delegates on the main thread as a load does:
// onLoadRequest (new loads only; DENY stops it), onLocationChange, onCanGoBack/onCanGoForward,
// onPageStart, onProgressChange, onTitleChange, onPageStop. A page that can't be fetched goes to
// onLoadError, and the page at the URI it returns is shown instead (onPageStop(false)). A page of
// an installed extension (moz-extension://<its base>/...) is a plain page that stands in for it.
package org.mozilla.geckoview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GeckoSession {

    public interface PermissionDelegate {
        class ContentPermission {
            ContentPermission() {}
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}

        default void onPageStop(GeckoSession session, boolean success) {}

        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
    }

    private static final NavigationDelegate NO_NAVIGATION = new NavigationDelegate() {};
    private static final ProgressDelegate NO_PROGRESS = new ProgressDelegate() {};
    private static final ContentDelegate NO_CONTENT = new ContentDelegate() {};

    private final GeckoSessionSettings settings;
    private volatile NavigationDelegate navigationDelegate;
    private volatile ProgressDelegate progressDelegate;
    private volatile ContentDelegate contentDelegate;
    private volatile GeckoRuntime runtime;

    // Main thread only from here.
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private int generation;
    private boolean loading;
    private boolean loaded;
    private Page page;
    GeckoView view;

    public GeckoSession() {
        this(null);
    }

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) throw new IllegalStateException("Session is open");
        this.runtime = runtime;
    }

    public void close() {
        GeckoRuntime r = runtime;
        runtime = null;
        GeckoResult.post(() -> {
            generation++;
            loading = false;
            if (r != null) r.closed(this);
        });
    }

    public void loadUri(String uri) {
        GeckoResult.post(() -> start(uri, -1));
    }

    public void goBack() {
        GeckoResult.post(() -> {
            if (index > 0) start(history.get(index - 1), index - 1);
        });
    }

    public void goForward() {
        GeckoResult.post(() -> {
            if (index >= 0 && index < history.size() - 1) start(history.get(index + 1), index + 1);
        });
    }

    public void reload() {
        GeckoResult.post(() -> {
            if (index >= 0) start(history.get(index), index);
        });
    }

    public void stop() {
        GeckoResult.post(() -> {
            if (!loading) return;
            generation++;
            loading = false;
            progress().onPageStop(this, false);
        });
    }

    /**
     * In this stub, setActive(false) does nothing and the runtime keeps this session as its active
     * one. In GeckoView, an inactive session is marked as not visible.
     */
    public void setActive(boolean active) {
        GeckoResult.post(() -> {
            GeckoRuntime r = runtime;
            if (active && r != null) r.activate(this);
        });
    }

    /** No effect in the stand-in. */
    public void setFocused(boolean focused) {}

    /** No effect in the stand-in. */
    public void setPriorityHint(int priorityHint) {}

    /** Stand-in: the page as it now stands, as HTML ("" before the first page). */
    public String getPageHtml() {
        return page != null ? page.doc.outerHtml() : "";
    }

    /** Stand-in: the page's text as the GeckoView shows it, a line per block. */
    public String getPageText() {
        return page != null ? page.text() : "";
    }

    String pageTitle() {
        return page != null ? page.title() : "";
    }

    Page page() {
        return page;
    }

    /** Whether the last load succeeded (a page the extension's script would run on). */
    boolean loaded() {
        return loaded && page != null;
    }

    void pageChanged() {
        if (view != null) view.render();
    }

    private NavigationDelegate navigation() {
        NavigationDelegate d = navigationDelegate;
        return d != null ? d : NO_NAVIGATION;
    }

    private ProgressDelegate progress() {
        ProgressDelegate d = progressDelegate;
        return d != null ? d : NO_PROGRESS;
    }

    /** Starts a load of uri: a new history entry when historyIndex is -1, else that entry. */
    private void start(String uri, int historyIndex) {
        GeckoRuntime r = runtime;
        if (r == null) return;
        if (historyIndex < 0) {
            GeckoResult<AllowOrDeny> decision = navigation().onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision != null && decision.value == AllowOrDeny.DENY) return;
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(uri);
            index = history.size() - 1;
        } else {
            index = historyIndex;
        }
        if (loading) progress().onPageStop(this, false);
        int gen = ++generation;
        loading = true;
        loaded = false;
        navigation().onLocationChange(this, uri, new ArrayList<>(), false);
        navigation().onCanGoBack(this, index > 0);
        navigation().onCanGoForward(this, index < history.size() - 1);
        progress().onPageStart(this, uri);
        progress().onProgressChange(this, 10);
        String userAgent = settings.getUserAgentOverride();
        boolean extensionPage = r.getWebExtensionController().owns(uri);
        r.network.execute(() -> {
            Fetched fetched = extensionPage ? extensionPage(uri) : fetch(uri, userAgent);
            GeckoResult.post(() -> fetched(gen, uri, fetched));
        });
    }

    private void fetched(int gen, String uri, Fetched fetched) {
        GeckoRuntime r = runtime;
        if (gen != generation || r == null) return;
        if (fetched.error == null) {
            if (!fetched.url.equals(uri)) {
                history.set(index, fetched.url);
                navigation().onLocationChange(this, fetched.url, new ArrayList<>(), false);
            }
            show(fetched.doc, true);
            r.pageLoaded(this);
            return;
        }
        GeckoResult<String> errorPage = navigation().onLoadError(this, uri, fetched.error);
        String errorUri = errorPage != null ? errorPage.value : null;
        if (errorUri == null) {
            show(Document.createShell(""), false);
            return;
        }
        String userAgent = settings.getUserAgentOverride();
        r.network.execute(() -> {
            Fetched shown = fetch(errorUri, userAgent);
            GeckoResult.post(() -> {
                if (gen == generation) show(shown.doc != null ? shown.doc : Document.createShell(""), false);
            });
        });
    }

    private void show(Document doc, boolean success) {
        page = new Page(doc);
        loaded = success;
        progress().onProgressChange(this, 80);
        ContentDelegate content = contentDelegate;
        (content != null ? content : NO_CONTENT).onTitleChange(this, page.title());
        progress().onProgressChange(this, 100);
        loading = false;
        progress().onPageStop(this, success);
        pageChanged();
    }

    // ── fetching (background thread) ──

    private static final class Fetched {
        Document doc;
        String url;
        WebRequestError error;
    }

    private static Fetched fetch(String uri, String userAgent) {
        Fetched f = new Fetched();
        f.url = uri;
        try {
            int colon = uri.indexOf(':');
            String scheme = colon > 0 ? uri.substring(0, colon).toLowerCase(Locale.ROOT) : "";
            if (scheme.equals("about")) {
                f.doc = Document.createShell("");
            } else if (scheme.equals("data")) {
                f.doc = parseDataUri(uri);
            } else if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
                URLConnection c = new URL(uri).openConnection();
                c.setConnectTimeout(15_000);
                c.setReadTimeout(30_000);
                InputStream in;
                if (c instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) c;
                    if (userAgent != null) h.setRequestProperty("User-Agent", userAgent);
                    // A page the server answers with an error status is still a page.
                    in = h.getResponseCode() >= 400 ? h.getErrorStream() : h.getInputStream();
                    if (in == null) in = new ByteArrayInputStream(new byte[0]);
                } else {
                    in = c.getInputStream();
                }
                try (InputStream body = in) {
                    f.url = c.getURL().toString();
                    f.doc = parse(body, c.getContentType(), f.url);
                }
            } else {
                f.error = new WebRequestError(WebRequestError.ERROR_UNKNOWN_PROTOCOL, WebRequestError.ERROR_CATEGORY_URI, null);
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            f.error = new WebRequestError(WebRequestError.ERROR_MALFORMED_URI, WebRequestError.ERROR_CATEGORY_URI, e);
        } catch (UnknownHostException e) {
            f.error = new WebRequestError(WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_NETWORK, e);
        } catch (IOException e) {
            f.error = new WebRequestError(WebRequestError.ERROR_CONNECTION_REFUSED, WebRequestError.ERROR_CATEGORY_NETWORK, e);
        } catch (RuntimeException e) {
            f.error = new WebRequestError(WebRequestError.ERROR_UNKNOWN, WebRequestError.ERROR_CATEGORY_UNKNOWN, e);
        }
        if (f.error != null) f.doc = null;
        return f;
    }

    /** A page of a built-in extension: its files are not shipped, so a plain page stands in for it. */
    private static Fetched extensionPage(String uri) {
        Fetched f = new Fetched();
        f.url = uri;
        f.doc = Document.createShell(uri);
        f.doc.title("Extension page");
        f.doc.body().appendElement("p").text("This page stands in for the built-in extension's page " + uri);
        return f;
    }

    /** HTML is parsed (charset from the type, else detected); other text is shown as it is. */
    private static Document parse(InputStream in, String contentType, String baseUri) throws IOException {
        String type = contentType != null ? contentType : "text/html";
        String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String charset = null;
        for (String param : type.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) charset = p.substring(8).replace("\"", "").trim();
        }
        if (mime.isEmpty() || mime.contains("html")) return Jsoup.parse(in, charset, baseUri);
        Document doc = Document.createShell(baseUri);
        // In this stub, an image or any other response that is not text, JSON or XML becomes an
        // empty page. GeckoView renders images itself and hands downloads to
        // ContentDelegate.onExternalResponse.
        if (mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("xml")) {
            doc.body().appendElement("pre").text(new String(in.readAllBytes(), charset != null ? charset : "UTF-8"));
        }
        return doc;
    }

    /** data:[type][;base64],payload — the payload percent-decoded, then base64-decoded when so marked. */
    private static Document parseDataUri(String uri) throws IOException {
        int comma = uri.indexOf(',');
        if (comma < 0) throw new MalformedURLException("data: URI without a comma");
        String header = uri.substring(5, comma);
        byte[] bytes = percentDecode(uri.substring(comma + 1));
        if (header.toLowerCase(Locale.ROOT).endsWith(";base64")) {
            header = header.substring(0, header.length() - 7);
            bytes = Base64.getMimeDecoder().decode(bytes);
        }
        return parse(new ByteArrayInputStream(bytes), header.isEmpty() ? "text/plain" : header, "");
    }

    private static byte[] percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi;
            int lo;
            if (c == '%' && i + 2 < s.length()
                    && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                out.writeBytes(run.toString().getBytes(StandardCharsets.UTF_8));
                run.setLength(0);
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                run.append(c);
            }
        }
        out.writeBytes(run.toString().getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
