/*
 * Sends each posted object to the handlers registered for its exact runtime class. Handlers run
 * synchronously on the posting thread, in the order they were registered.
 */
package com.jalnorix.app.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 轻量事件总线 — 跨模块通信
 *
 * 各模块通过 EventBus.post() 发事件，订阅方通过 EventBus.on() 接收。
 * 不依赖第三方库，线程安全（ConcurrentHashMap）。
 */
object EventBus {

    /** key = 事件类型，value = 订阅者集合 */
    private val listeners = ConcurrentHashMap<Class<*>, CopyOnWriteArraySet<(Any) -> Unit>>()

    /**
     * 订阅事件
     * @param handler 泛型消费函数，当事件发出时被回调
     */
    inline fun <reified T : Any> on(noinline handler: (T) -> Unit) {
        on(T::class.java, handler)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> on(clazz: Class<T>, handler: (T) -> Unit) {
        val set = listeners.getOrPut(clazz) { CopyOnWriteArraySet() }
        // Registering the same handler reference twice keeps one copy, and off() needs that
        // reference, so a new lambda literal won't match.
        set.add(handler as (Any) -> Unit)
    }

    /**
     * 取消订阅
     */
    inline fun <reified T : Any> off(noinline handler: (T) -> Unit) {
        off(T::class.java, handler)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> off(clazz: Class<T>, handler: (T) -> Unit) {
        listeners[clazz]?.remove(handler as (Any) -> Unit)
    }

    /**
     * 发出事件
     * @param event 事件对象，会被分发到所有订阅者
     */
    fun post(event: Any) {
        // Supertype subscribers are skipped, and a post with no subscribers is dropped. A handler
        // that throws stops the handlers after it.
        listeners[event.javaClass]?.forEach { handler ->
            handler(event)
        }
    }

    /**
     * 清理所有订阅
     */
    fun clear() {
        listeners.clear()
    }
}
