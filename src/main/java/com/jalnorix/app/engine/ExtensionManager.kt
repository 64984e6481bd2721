package com.jalnorix.app.engine

import org.mozilla.geckoview.WebExtension

/** The built-in translation extension, once GeckoEngineProvider has installed it. */
object ExtensionManager {
    @Volatile
    var translateExtension: WebExtension? = null
}
