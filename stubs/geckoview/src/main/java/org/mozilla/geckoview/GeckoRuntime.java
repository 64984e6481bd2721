// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. The runtime remembers the session made active last
// (GeckoSession.setActive or WebExtensionController.setTabActive): the extension's side works on it.
package org.mozilla.geckoview;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GeckoRuntime {
    final Context context;
    final ExecutorService network = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "geckoview-stand-in-fetch");
        t.setDaemon(true);
        return t;
    });
    private final WebExtensionController webExtensionController = new WebExtensionController(this);
    private GeckoSession activeSession;

    private GeckoRuntime(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    // The methods below run on the main thread.

    GeckoSession activeSession() {
        return activeSession;
    }

    void activate(GeckoSession session) {
        activeSession = session;
        webExtensionController.connectPorts();
    }

    void pageLoaded(GeckoSession session) {
        if (session == activeSession) webExtensionController.connectPorts();
    }

    void closed(GeckoSession session) {
        if (session == activeSession) activeSession = null;
    }
}
