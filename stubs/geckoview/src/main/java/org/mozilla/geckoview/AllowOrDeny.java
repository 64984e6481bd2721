// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
