/*
 * Defines the sealed set of event payloads that modules exchange through EventBus. EventBus finds
 * listeners by the posted object's exact class, so a handler must subscribe to each concrete
 * subclass here. Subscribing to AppEvent itself never receives anything.
 */
package com.jalnorix.app.core

/**
 * 全局事件定义 — 跨模块通信
 * 各模块只需 post 和 subscribe 事件，不需要互相引用
 */
sealed class AppEvent {

    // ── 翻译相关 ──

    data class TranslationRequested(
        val text: String,
        val sourceLang: String = "auto",
        val targetLang: String = "zh-CN"
    ) : AppEvent()

    /**
     * Unlike TranslationRequested, this has no default values, so every field must be given.
     */
    data class TextCaptured(
        val text: String,
        val source: String
    ) : AppEvent()

    /**
     * Only a string identifier is carried, and nothing here checks it against known engines or
     * language codes.
     */
    data class EngineChanged(
        val engineId: String
    ) : AppEvent()

    data class TargetLangChanged(
        val code: String
    ) : AppEvent()

    /**
     * TranslationCompleted and TranslateResult are distinct classes, so a subscriber to one never
     * receives posts of the other.
     */
    data class TranslationCompleted(
        val source: String,
        val result: String
    ) : AppEvent()

    // ── 悬浮球与网页翻译事件 ──

    /** 悬浮球显示/隐藏状态变更 */
    data class FloatBallVisibilityChanged(
        val visible: Boolean
    ) : AppEvent()

    /** 网页翻译状态变更 */
    data class TranslateStateChanged(
        val isTranslating: Boolean,
        val url: String = ""
    ) : AppEvent()

    /** 无障碍服务启停 */
    data class AccessibilityServiceStateChanged(
        val running: Boolean
    ) : AppEvent()

    /** 悬浮球点击 */
    data object FloatBallClicked : AppEvent()

    /** 翻译结果已就绪 */
    data class TranslateResult(
        val original: String,
        val translated: String,
        val engine: String
    ) : AppEvent()

    /** 网页翻译状态 */
    data class PageTranslateStateChanged(
        val state: String
    ) : AppEvent()

    // ── 登录相关事件 ──

    /** 登录成功 */
    data class LoginSuccess(
        val username: String,
        val level: String
    ) : AppEvent()

    /** 退出登录 */
    data object LogoutEvent : AppEvent()

    // ── 悬浮窗权限 ──

    /** 需要悬浮窗权限 */
    data class OverlayPermissionRequired(val reason: String) : AppEvent()
}
