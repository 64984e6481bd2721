// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. The bundled extension is the maker's own code and is
// not shipped, so this class plays its side of the native-messaging port: once the active session
// holds a loaded page, it connects a port named after each nativeApp given to setMessageDelegate,
// answers the requests the app posts on it ({type:"request", uuid, method, data} gets
// {type:"response", uuid, data}) by working on that page (see Page), and keeps the raw messages
// (setConfig, setUserToken, clearUserToken). sendRequest is the hook for what the page script would
// send the app.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final MetaData metaData;

    private final GeckoRuntime runtime;
    private final Map<String, MessageDelegate> delegates = new ConcurrentHashMap<>();
    private final Map<String, Port> ports = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> received = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> responses = new ConcurrentHashMap<>();
    private String translationMode = "";
    private String styleCss = "";

    WebExtension(GeckoRuntime runtime, String id, JSONObject manifest) {
        this.runtime = runtime;
        this.id = id;
        this.metaData = new MetaData(id, manifest);
    }

    public static class MetaData {
        public final String version;
        public final String baseUrl;
        public final String optionsPageUrl;

        MetaData(String id, JSONObject manifest) {
            version = manifest.optString("version", "");
            baseUrl = "moz-extension://" + UUID.nameUUIDFromBytes(id.getBytes()) + "/";
            JSONObject ui = manifest.optJSONObject("options_ui");
            String page = ui != null ? ui.optString("page", "") : manifest.optString("options_page", "");
            optionsPageUrl = page.isEmpty() ? null : baseUrl + page;
        }
    }

    /** Who sent a one-off message; the stand-in sends none. */
    public static class MessageSender {
        private MessageSender() {}
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}

        default void onDisconnect(Port port) {}
    }

    public static class Port {
        public final String name;
        private final WebExtension extension;
        private volatile PortDelegate delegate;

        Port(String name, WebExtension extension) {
            this.name = name;
            this.extension = extension;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Sends message to the extension; it is handled on the main thread. */
        public void postMessage(JSONObject message) {
            JSONObject copy = copy(message);
            GeckoResult.post(() -> extension.onAppMessage(this, copy));
        }

        void deliver(JSONObject message) {
            PortDelegate d = delegate;
            if (d != null) d.onPortMessage(message, this);
        }
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        if (delegate == null) {
            delegates.remove(nativeApp);
            return;
        }
        delegates.put(nativeApp, delegate);
        GeckoResult.post(this::connectIfReady);
    }

    /**
     * Stand-in hook for what the page script would send the app: posts {type:"request", uuid,
     * method, data} to the app on the connected port (e.g. "translatePage", "restorePage",
     * "selectionTranslate" with {text, x, y}). Returns the uuid, or null while no port is connected.
     */
    public String sendRequest(String method, JSONObject data) {
        if (ports.isEmpty()) return null;
        Port port = ports.values().iterator().next();
        String uuid = UUID.randomUUID().toString();
        JSONObject message = json("type", "request", "uuid", uuid, "method", method,
            "data", data != null ? data : new JSONObject());
        GeckoResult.post(() -> port.deliver(message));
        return uuid;
    }

    /** Stand-in: the data of the app's response to a sendRequest, or null while none has come. */
    public JSONObject getResponse(String uuid) {
        return responses.get(uuid);
    }

    /** Stand-in: the data of the last request with this method, or the last raw message of this type. */
    public JSONObject getLastReceived(String methodOrType) {
        return received.get(methodOrType);
    }

    // Main thread from here on.

    void connectIfReady() {
        GeckoSession session = runtime.activeSession();
        if (session == null || !session.loaded()) return;
        for (Map.Entry<String, MessageDelegate> e : new ArrayList<>(delegates.entrySet())) {
            if (ports.containsKey(e.getKey())) continue;
            Port port = new Port(e.getKey(), this);
            ports.put(e.getKey(), port);
            e.getValue().onConnect(port);
        }
    }

    private void onAppMessage(Port port, JSONObject message) {
        String type = message.optString("type");
        if ("request".equals(type)) {
            String method = message.optString("method");
            JSONObject data = message.optJSONObject("data");
            if (data == null) data = new JSONObject();
            received.put(method, data);
            JSONObject reply = answer(method, data);
            port.deliver(json("type", "response", "uuid", message.optString("uuid"), "data", reply));
        } else if ("response".equals(type)) {
            JSONObject data = message.optJSONObject("data");
            responses.put(message.optString("uuid"), data != null ? data : message);
        } else {
            received.put(type, message);
            if ("setConfig".equals(type) && "translationMode".equals(message.optString("key"))) {
                translationMode = message.optString("value");
            }
        }
    }

    private JSONObject answer(String method, JSONObject data) {
        GeckoSession session = runtime.activeSession();
        Page page = session != null ? session.page() : null;
        switch (method) {
            case "extractParagraphsNative":
            case "injectTranslationsNative":
            case "restoreTranslationsNative": {
                if (page == null) return json("error", "no_page");
                JSONObject reply;
                if (method.startsWith("extract")) {
                    JSONObject config = data.optJSONObject("config");
                    reply = page.extract(config != null ? config : new JSONObject(),
                        data.optBoolean("incremental", false));
                } else if (method.startsWith("inject")) {
                    JSONObject style = data.optJSONObject("style");
                    if (style != null) styleCss = style.optString("css", styleCss);
                    reply = page.inject(data, translationMode, styleCss);
                } else {
                    reply = page.restore();
                }
                session.pageChanged();
                return reply;
            }
            case "updateTranslationThemeConfig":
                styleCss = data.optString("css", styleCss);
                if (page != null && page.restyle(styleCss)) session.pageChanged();
                return json("ok", true);
            case "setWebViewInputTranslationDotEnabled":
                return json("result", true);
            case "togglePopupNative":
            case "openWebTranslationFeedback":
                return json("ok", true);
            default:
                return json("error", "unknown_method");
        }
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject message) {
        try {
            return new JSONObject(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
