package com.jalnorix.app.service

import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, letting background work (engine calls to the stand-in server) finish, until [done] or 15 s. */
internal fun idleUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(30)
    }
    return false
}

/** The grant the system's screen-capture dialog returns: a projection token that allows every use. */
internal fun captureGrant(): Intent {
    val token = Binder()
    val projection = standIn(IMediaProjection::class.java) { name, args ->
        when (name) {
            "asBinder" -> token
            "applyVirtualDisplayFlags" -> args!![0]
            "canProjectAudio", "canProjectVideo", "canProjectSecureVideo", "isValid" -> true
            else -> Unit
        }
    }
    token.attachInterface(projection, IMediaProjection::class.java.name)
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
}

/** A system-side binder interface answering [answer] (Unit for "no answer": zero, false or null). */
internal fun <T> standIn(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args!![0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> type.simpleName
            else -> answer(m.name, args).takeIf { it != Unit }
                ?: if (m.returnType.isPrimitive && m.returnType != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0) else null
        }
    })
