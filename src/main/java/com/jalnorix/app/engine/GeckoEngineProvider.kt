package com.jalnorix.app.engine

import android.content.Context
import android.util.Log
import org.mozilla.geckoview.GeckoRuntime

/**
 * Creates the one GeckoRuntime of the process and installs the built-in translation extension
 * from the assets, handing it to NativeMessagingBridge and ExtensionManager.
 */
object GeckoEngineProvider {
    private const val TAG = "GeckoEngineProvider"
    private const val EXTENSION_ID = "translate@jalnorix.com"
    private const val EXTENSION_URI = "resource://android/assets/plugins/ts/immersive_translate-1.31.3/"

    private var runtimeOrNull: GeckoRuntime? = null
    private var extensionsLoaded = false
    private val pending = mutableListOf<() -> Unit>()

    val runtime: GeckoRuntime
        get() = runtimeOrNull ?: throw IllegalStateException("GeckoEngineProvider.initialize was not called")

    @Synchronized
    fun initialize(context: Context) {
        if (runtimeOrNull != null) return
        val created = GeckoRuntime.create(context.applicationContext)
        runtimeOrNull = created
        created.webExtensionController.ensureBuiltIn(EXTENSION_URI, EXTENSION_ID).accept({ extension ->
            if (extension != null) {
                NativeMessagingBridge.register(extension, created)
                ExtensionManager.translateExtension = extension
            }
            val callbacks = synchronized(this) {
                extensionsLoaded = true
                pending.toList().also { pending.clear() }
            }
            callbacks.forEach { it() }
        }, { error -> Log.e(TAG, "Built-in extension failed to install", error) })
    }

    /** Runs [callback] once the built-in extension is installed, at once if it already is. */
    fun ensureExtensionsLoaded(callback: () -> Unit) {
        val runNow = synchronized(this) {
            if (!extensionsLoaded) pending += callback
            extensionsLoaded
        }
        if (runNow) callback()
    }
}
