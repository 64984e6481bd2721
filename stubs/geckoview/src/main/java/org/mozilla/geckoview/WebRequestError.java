// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Handed to NavigationDelegate.onLoadError; the codes are the stand-in's own.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 0x1;
    public static final int ERROR_CATEGORY_NETWORK = 0x3;
    public static final int ERROR_CATEGORY_URI = 0x5;

    public static final int ERROR_UNKNOWN = 0x11;
    public static final int ERROR_CONNECTION_REFUSED = 0x33;
    public static final int ERROR_UNKNOWN_HOST = 0x53;
    public static final int ERROR_MALFORMED_URI = 0x15;
    public static final int ERROR_UNKNOWN_PROTOCOL = 0x25;

    public final int code;
    public final int category;

    WebRequestError(int code, int category, Throwable cause) {
        super("load error 0x" + Integer.toHexString(code), cause);
        this.code = code;
        this.category = category;
    }
}
