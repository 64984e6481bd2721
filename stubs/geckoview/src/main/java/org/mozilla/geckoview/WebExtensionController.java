// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. ensureBuiltIn reads manifest.json from the asset
// folder the uri names (resource://android/assets/<folder>/), when there is one, for the metadata.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public final class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";

    private final GeckoRuntime runtime;
    private final List<WebExtension> extensions = new CopyOnWriteArrayList<>();

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    /** Installs the built-in extension at uri under id once; later calls give the same extension. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        synchronized (extensions) {
            for (WebExtension e : extensions) {
                if (e.id.equals(id)) return GeckoResult.fromValue(e);
            }
            WebExtension extension = new WebExtension(runtime, id, readManifest(uri));
            extensions.add(extension);
            return GeckoResult.fromValue(extension);
        }
    }

    public void setTabActive(GeckoSession session, boolean active) {
        if (active) GeckoResult.post(() -> runtime.activate(session));
    }

    /** Whether uri is a page of an installed extension. */
    boolean owns(String uri) {
        for (WebExtension e : extensions) {
            if (uri.startsWith(e.metaData.baseUrl)) return true;
        }
        return false;
    }

    void connectPorts() {
        for (WebExtension e : extensions) e.connectIfReady();
    }

    private JSONObject readManifest(String uri) {
        if (uri == null || !uri.startsWith(ASSETS)) return new JSONObject();
        String folder = uri.substring(ASSETS.length());
        if (!folder.isEmpty() && !folder.endsWith("/")) folder += "/";
        try (InputStream in = runtime.context.getAssets().open(folder + "manifest.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
