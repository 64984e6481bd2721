// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present; the user agent is sent with each http(s) fetch.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_MOBILE = 0;

    /**
     * The builder's private-mode, JavaScript and tracking-protection choices are stored here, but
     * this stub has no getters for them, unlike GeckoView, whose settings provide
     * getUsePrivateMode, getAllowJavascript and getUseTrackingProtection.
     */
    private final boolean privateMode;
    private final boolean javascript;
    private final boolean trackingProtection;
    private String userAgentOverride;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int viewportMode = VIEWPORT_MODE_MOBILE;
    private boolean suspendMediaWhenInactive;

    private GeckoSessionSettings(Builder b) {
        privateMode = b.privateMode;
        javascript = b.javascript;
        trackingProtection = b.trackingProtection;
    }

    public String getUserAgentOverride() { return userAgentOverride; }
    public void setUserAgentOverride(String value) { userAgentOverride = value; }
    public int getUserAgentMode() { return userAgentMode; }
    public void setUserAgentMode(int value) { userAgentMode = value; }
    public int getViewportMode() { return viewportMode; }
    public void setViewportMode(int value) { viewportMode = value; }
    public boolean getSuspendMediaWhenInactive() { return suspendMediaWhenInactive; }
    public void setSuspendMediaWhenInactive(boolean value) { suspendMediaWhenInactive = value; }

    public static final class Builder {
        private boolean privateMode;
        private boolean javascript = true;
        private boolean trackingProtection;

        public Builder() {}

        public Builder usePrivateMode(boolean value) { privateMode = value; return this; }
        public Builder allowJavascript(boolean value) { javascript = value; return this; }
        public Builder useTrackingProtection(boolean value) { trackingProtection = value; return this; }
        public GeckoSessionSettings build() { return new GeckoSessionSettings(this); }
    }
}
