package com.jalnorix.app.engine

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.WebExtension

/**
 * Native messaging bridge: communicates with the extension over the "imt_message_bridge" port.
 *
 * Message format:
 * - Request: { type:"request", uuid:"...", method:"...", data:{...} }
 * - Response: { type:"response", uuid:"...", data:{...} }
 */
object NativeMessagingBridge {

    private const val TAG = "NativeBridge"
    private const val PORT_NAME = "imt_message_bridge"

    @Volatile private var port: WebExtension.Port? = null
    private val pendingRequests = ConcurrentHashMap<String, (JSONObject) -> Unit>()

    // Handler for incoming requests from extension
    private var messageHandler: ((JSONObject) -> JSONObject?)? = null

    // One-shot callbacks for specific message types
    private val typeCallbacks = ConcurrentHashMap<String, (JSONObject) -> Unit>()

    // Connection wait-queue: onceConnected registers callbacks; fired on connect
    // (and not registered if already connected).
    private val connectionLock = Any()
    private val onConnectCallbacks = mutableListOf<() -> Unit>()

    /**
     * Register listener for future connection to [extension].
     */
    fun register(extension: WebExtension, runtime: GeckoRuntime) {
        // Use setMessageDelegate to receive connectNative connection events on background
        extension.setMessageDelegate(object : WebExtension.MessageDelegate {
            override fun onConnect(p: WebExtension.Port) {
                Log.d(TAG, "Port connected: ${p.name}")
                // Assign port and snapshot pending callbacks under the lock
                val toFire: List<() -> Unit>
                // Setting the port and taking the queued callbacks under the same lock as
                // onceConnected means every callback either lands in this snapshot or sees a
                // non-null port and runs at once. None is lost or run twice.
                synchronized(connectionLock) {
                    port = p
                    toFire = onConnectCallbacks.toList()
                    onConnectCallbacks.clear()
                }
                // Set before the callbacks run, so responses to requests they send are received.
                p.setDelegate(portDelegate)
                TokenBridge.injectTokenIfAvailable()
                // Callbacks run outside the lock, and one that throws is logged without stopping
                // the rest.
                for (fn in toFire) {
                    try {
                        fn()
                    } catch (t: Throwable) {
                        Log.e(TAG, "Connection callback failed", t)
                    }
                }
            }

            override fun onMessage(nativeApp: String, message: Any, sender: WebExtension.MessageSender): GeckoResult<Any>? {
                Log.d(TAG, "Direct message received from $nativeApp")
                // Returning null sends no reply to a one-off message.
                return null
            }
        }, PORT_NAME)
    }

    /**
     * Register callback to fire when connected. If already connected, fires immediately.
     */
    fun onceConnected(cb: () -> Unit) {
        val alreadyConnected: Boolean
        synchronized(connectionLock) {
            alreadyConnected = port != null
            if (!alreadyConnected) {
                onConnectCallbacks.add(cb)
            }
        }
        if (alreadyConnected) cb()
    }

    private val portDelegate = object : WebExtension.PortDelegate {
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            // Any other payload is parsed from its string form and throws JSONException if it is
            // not a JSON object.
            val json = if (message is JSONObject) message else JSONObject(message.toString())
            Log.d(TAG, "Port message: ${json.optString("type")}")

            // Both "type" and "msgType" are accepted. sendResponse writes both keys for the same
            // reason.
            val msgType = json.optString("type").ifEmpty { json.optString("msgType") }
            when (msgType) {
                "response" -> {
                    val id = json.optString("uuid").ifEmpty { json.optString("messageId") }
                    // Return inner data object if present, else raw response
                    val payload = json.optJSONObject("data") ?: json
                    // Removing the entry fires each callback at most once. A duplicate or unknown
                    // uuid is ignored.
                    pendingRequests.remove(id)?.invoke(payload)
                }

                "request" -> {
                    // "handlerName" is copied into "method" so the handler reads one key.
                    if (!json.has("method") && json.has("handlerName")) {
                        json.put("method", json.optString("handlerName"))
                    }
                    val result = messageHandler?.invoke(json)
                    val id = json.optString("uuid").ifEmpty { json.optString("messageId") }
                    // A null result means no response is sent.
                    if (result != null) {
                        sendResponse(id, result)
                    }
                }

                else -> {
                    // One-shot: the callback is removed on its first matching message.
                    val cb = typeCallbacks.remove(msgType)
                    if (cb != null) {
                        cb(json)
                    } else {
                        Log.d(TAG, "Unknown message type: ${msgType.ifBlank { "<empty>" }}")
                    }
                }
            }
        }

        override fun onDisconnect(port: WebExtension.Port) {
            Log.d(TAG, "Port disconnected")
            synchronized(connectionLock) {
                // Only clear the port if it is the one disconnecting, so a newer port that has
                // already connected is kept.
                if (NativeMessagingBridge.port == port) NativeMessagingBridge.port = null
            }
            // Fail any pending requests
            val failure = JSONObject().put("error", "bridge_disconnected")
            // Pending callbacks get the error object, not null, so callers of requestExtension
            // resume with {"error":"bridge_disconnected"}. The values are copied first because
            // callbacks may change the map.
            for (cb in pendingRequests.values.toList()) {
                cb(failure)
            }
            pendingRequests.clear()
        }
    }

    /**
     * Register a callback for messages of specific type.
     */
    fun onTypeMessage(type: String, callback: (JSONObject) -> Unit) {
        // A second registration for the same type replaces the first.
        typeCallbacks[type] = callback
    }

    /**
     * Set handler for incoming requests from extension.
     */
    fun setMessageHandler(handler: (JSONObject) -> JSONObject?) {
        messageHandler = handler
    }

    /**
     * Send a request to the extension and optionally wait for response.
     * Returns false immediately if port is not connected (request is dropped).
     * Callers should call [onceConnected] before [sendToExtension] in that case.
     */
    fun sendToExtension(method: String, data: JSONObject = JSONObject(), callback: ((JSONObject) -> Unit)? = null): Boolean {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("type", "request")
            put("uuid", uuid)
            put("method", method)
            put("data", data)
        }

        if (callback != null) {
            pendingRequests[uuid] = callback
        }

        val p = port
        if (p == null) {
            // The callback is never invoked when this returns false.
            pendingRequests.remove(uuid)
            Log.w(TAG, "Port not connected, message dropped: $method")
            return false
        }
        p.postMessage(message)
        return true
    }

    /**
     * Suspend version of sendToExtension().
     * Returns the response payload, or null if the port is not connected.
     */
    suspend fun requestExtension(method: String, data: JSONObject = JSONObject()): JSONObject? =
        suspendCancellableCoroutine { cont ->
            val uuid = UUID.randomUUID().toString()
            val p = port
            if (p == null) {
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            // Register callback before posting to avoid race
            pendingRequests[uuid] = { response ->
                if (cont.isActive) cont.resume(response)
            }
            // If a response arrives after cancellation, the isActive check above drops it.
            cont.invokeOnCancellation { pendingRequests.remove(uuid) }

            val message = JSONObject().apply {
                put("type", "request")
                put("uuid", uuid)
                put("method", method)
                put("data", data)
            }
            p.postMessage(message)
        }

    /**
     * Send a response back to the extension.
     */
    private fun sendResponse(uuid: String, data: JSONObject) {
        val message = JSONObject().apply {
            put("type", "response")
            put("msgType", "response")
            put("uuid", uuid)
            put("messageId", uuid)
            put("data", data)
        }
        // Dropped without a log if the port has gone.
        port?.postMessage(message)
    }

    /**
     * Check if the port is alive.
     */
    fun isConnected(): Boolean = port != null

    /**
     * Post a raw message to the extension.
     */
    fun postRawMessage(msg: JSONObject) {
        // postMessage returns a non-null value, so the warning is logged only when there is no
        // port.
        port?.postMessage(msg) ?: Log.w(TAG, "Port not connected, raw message dropped")
    }
}
