/*
 * Orchestrates whole-page translation through the browser extension: it asks the content script
 * over NativeMessagingBridge for paragraphs, translates them on the IO dispatcher with the default
 * engine, and sends the results back for injection. After a successful run, it keeps polling for
 * newly added paragraphs. operationId acts as a generation counter. translatePage, restorePage and
 * cancel bump it, and every bridge callback and coroutine compares its captured copy before
 * touching state, so late results from a superseded run are dropped. translationBudget is reset
 * per run, reserved per paragraph, and limits both the first pass and the later polling. State
 * changes go out on EventBus, and the progress and completion callbacks run on the main thread.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.util.Log
import com.jalnorix.app.browser.TabManager
import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网页翻译控制器 — 编排全文档级段落翻译流程
 *
 * 流程:
 * 1. 通过 NativeMessagingBridge 委托扩展 content script 提取全文段落
 * 2. 按批次将段落文本发送到翻译引擎
 * 3. 通过 NativeMessagingBridge 委托扩展 content script 注入翻译结果
 * 4. 翻译完成后定期增量提取并翻译动态加载的新段落
 */
class WebTranslateController(private val context: Context) {

    /** 翻译状态 */
    enum class State { IDLE, TRANSLATING, TRANSLATED }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope; only destroy cancels the scope
     * itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the first-pass batch coroutine so that restorePage and cancel can stop it.
     */
    private var job: Job? = null
    private var monitorJob: Job? = null

    @Volatile
    private var operationId: Long = 0
    /**
     * Shared by the first pass and the polling loop, so reservations made in either count against
     * one budget until the next translatePage.
     */
    private val translationBudget = WebTranslationBudget()

    /**
     * Receives the number of paragraphs attempted, failed ones included, against the number
     * accepted for translation.
     */
    private var progressCallback: ((current: Int, total: Int) -> Unit)? = null
    private var completionCallback: ((success: Boolean) -> Unit)? = null

    var state: State = State.IDLE
        private set

    /**
     * 设置进度回调
     * @param onProgress (completed, total) 已处理段落数与段落总数
     * @param onComplete (success) 整页翻译完成
     */
    fun setCallbacks(
        onProgress: ((completed: Int, total: Int) -> Unit)? = null,
        onComplete: ((success: Boolean) -> Unit)? = null
    ) {
        // Each call replaces both callbacks; omitting one clears it.
        this.progressCallback = onProgress
        this.completionCallback = onComplete
    }

    /**
     * 触发整页翻译流程
     *
     * 1. 委托扩展 content script 提取段落
     * 2. 按 BATCH_SIZE 分批发送翻译
     * 3. 注入翻译结果
     * 4. 启动定期扫描以翻译动态内容
     */
    @Synchronized
    fun translatePage() {
        // Repeat calls are ignored only while a run is in progress; from TRANSLATED a new run
        // starts, and the bumped operationId ends the old polling loop.
        if (state == State.TRANSLATING) return
        operationId += 1
        val currentOperationId = operationId
        translationBudget.reset()
        state = State.TRANSLATING
        EventBus.post(AppEvent.PageTranslateStateChanged("translating"))

        // The lambda runs when the extension answers; the returned flag only says whether the
        // request could be sent.
        val requestSent = NativeMessagingBridge.sendToExtension(
            method = "extractParagraphsNative",
            data = extractionRequestData()
        ) { response ->
            if (currentOperationId != operationId || state != State.TRANSLATING) return@sendToExtension
            if (response.has("error")) {
                finishTranslation(success = false, operationId = currentOperationId)
                return@sendToExtension
            }

            val paragraphs = response.optJSONArray("paragraphs")
            val documentId = response.optString("documentId")
            // Used only in the log line below; it is -1 when the field is absent.
            val existingCount = response.optInt("translatedCount", -1)
            Log.d(TAG, "DOM extraction returned ${paragraphs?.length() ?: 0} paragraphs, " +
                "existing=$existingCount for ${activeRuleSummary()}")

            // With nothing left to extract, the outcome depends on how many paragraphs the page
            // reports as already translated, defaulting to 0.
            if (paragraphs == null || paragraphs.length() == 0) {
                Log.w(TAG, "No paragraphs extracted")
                finishTranslation(
                    WebTranslationOutcome.noPendingParagraphsIsSuccess(
                        response.optInt("translatedCount", 0)
                    ),
                    currentOperationId
                )
                return@sendToExtension
            }
            // Injection and polling both match on documentId, so a response without one cannot be
            // used.
            if (documentId.isBlank()) {
                Log.w(TAG, "Paragraph response has no document identity")
                finishTranslation(success = false, operationId = currentOperationId)
                return@sendToExtension
            }

            startBatchTranslation(paragraphs, documentId, currentOperationId)
        }
        // Without this step, a request that was never sent would leave the state at TRANSLATING
        // and block further translatePage calls.
        if (!requestSent) {
            finishTranslation(success = false, operationId = currentOperationId)
        }
    }

    /**
     * 对文本批量进行翻译
     * 每段文本并发发送到翻译引擎
     *
     * @param texts 待翻译文本列表
     * @param sourceLang 源语言代码
     * @param targetLang 目标语言代码
     * @return 与输入等长的翻译结果列表，翻译失败的项为 null
     */
    private suspend fun translateBatch(
        texts: List<String>,
        sourceLang: String,
        targetLang: String
    ): List<String?> {
        // The engine is looked up on every call, so a change of default engine takes effect from
        // the next batch.
        val engine = EngineRegistry.getDefault(context)

        // Each paragraph is translated in its own request; long paragraphs are
        // split into chunks and joined locally.
        return coroutineScope {
            // Every text gets its own async request, so a batch of 8 means 8 concurrent paragraph
            // translations; awaitAll returns the results in input order.
            texts.map { text ->
                async {
                    val parts = mutableListOf<String>()
                    // The budget splits long text into chunks. Every chunk must translate, or the
                    // whole paragraph yields null and no partial translation is injected.
                    for (chunk in translationBudget.chunks(text)) {
                        var translated: String? = null
                        // The loop stops issuing requests once a chunk has succeeded; with
                        // MAX_ATTEMPTS at 1 there is a single try.
                        repeat(MAX_ATTEMPTS) {
                            if (translated == null) {
                                engine.translate(
                                    TranslateRequest(
                                        text = chunk,
                                        sourceLang = sourceLang,
                                        targetLang = targetLang
                                    )
                                ).onSuccess {
                                    translated = it.translatedText
                                }
                            }
                        }
                        // A failed or blank chunk result makes this paragraph's async return null.
                        translated?.takeIf { it.isNotBlank() }?.let(parts::add) ?: return@async null
                    }
                    // Chunk translations are concatenated with no separator.
                    parts.joinToString("")
                }
            }.awaitAll()
        }
    }

    /**
     * Runs the first pass in job: it filters the extracted paragraphs, translates and injects them
     * batch by batch, reports progress, then decides the outcome and may start polling.
     */
    private fun startBatchTranslation(
        paragraphs: JSONArray,
        documentId: String,
        currentOperationId: Long
    ) {
        // The target language is read once, so the whole first pass uses one language.
        val target = TranslationPreferences.getTargetLang(context)
        val targetLang = target.code
        job = scope.launch {
            // Only the first 80 entries are considered; for example, 120 extracted paragraphs give
            // a total of 80.
            val total = minOf(paragraphs.length(), MAX_PARAGRAPHS)
            val items = (0 until total).mapNotNull { index ->
                val paragraph = paragraphs.optJSONObject(index) ?: return@mapNotNull null
                val text = paragraph.optString("text")
                val id = paragraph.optString("id")
                // Entries with a blank id, or refused by the budget, are skipped. A successful
                // reserve stays counted even if the translation later fails.
                if (id.isBlank() || !translationBudget.reserve(text)) null else id to text
            }
            if (items.isEmpty()) {
                finishTranslation(success = false, operationId = currentOperationId)
                return@launch
            }
            var success = 0
            var completed = 0
            // For example, 20 items run as batches of 8, 8 and 4, reporting progress 8/20, 16/20
            // and 20/20.
            items.chunked(BATCH_SIZE).forEach { batch ->
                if (!isActive) return@launch
                val paragraphTexts = batch.map { it.second }
                val ids = batch.map { it.first }
                val translations = translateBatch(paragraphTexts, "auto", targetLang)
                // Checked after the suspending translation, so a cancel or a newer run during the
                // batch discards its results before injection.
                if (!isActive || currentOperationId != operationId) return@launch
                // zip pairs ids with results by position; null results are dropped.
                val translated = ids.zip(translations)
                    .mapNotNull { (id, translation) -> translation?.let { id to it } }
                if (translated.isNotEmpty()) {
                    injectTranslations(documentId, translated)
                    success += translated.size
                }
                completed += batch.size

                withContext(Dispatchers.Main) {
                    progressCallback?.invoke(completed, items.size)
                }
            }
            if (isActive && currentOperationId == operationId) {
                finishTranslation(
                    WebTranslationOutcome.completedBatchIsSuccess(success, items.size),
                    currentOperationId
                )
                // Polling starts only if something was injected. If the outcome set the state to
                // IDLE, the loop condition fails at once.
                if (success > 0) startDynamicMonitoring(documentId, currentOperationId)
            }
        }
    }

    /**
     * Every 1500 ms, asks for paragraphs added since the last extraction and translates any found,
     * until the run is superseded, the state leaves TRANSLATED, or the budget runs out.
     */
    private fun startDynamicMonitoring(documentId: String, currentOperationId: Long) {
        // Only one polling loop is kept per controller.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            while (
                isActive &&
                currentOperationId == operationId &&
                state == State.TRANSLATED &&
                !translationBudget.exhausted()
            ) {
                // The delay comes first, so the first scan happens 1500 ms after the first pass
                // finishes.
                delay(DYNAMIC_SCAN_INTERVAL_MS)
                // A bridge reply slower than 5 s counts as no reply, and the loop waits for the
                // next tick.
                val response = withTimeoutOrNull(BRIDGE_TIMEOUT_MS) {
                    NativeMessagingBridge.requestExtension(
                        "extractParagraphsNative",
                        extractionRequestData().put("incremental", true)
                    )
                } ?: continue
                if (currentOperationId != operationId || response.has("error")) continue
                val paragraphs = response.optJSONArray("paragraphs") ?: continue
                // A different documentId means the page content was replaced, so paragraphs from
                // it are not injected under the old document.
                if (response.optString("documentId") != documentId ||
                    paragraphs.length() == 0) continue
                // Up to 80 new paragraphs go to a single translateBatch call here, without
                // BATCH_SIZE splitting, and no progress is reported.
                val items = (0 until minOf(paragraphs.length(), MAX_PARAGRAPHS)).mapNotNull { index ->
                    val paragraph = paragraphs.optJSONObject(index) ?: return@mapNotNull null
                    val text = paragraph.optString("text")
                    val id = paragraph.optString("id")
                    if (id.isBlank() || !translationBudget.reserve(text)) null else id to text
                }
                if (items.isEmpty()) continue
                // The target language is re-read on each scan, so a preference change applies to
                // content found later.
                val translations = translateBatch(items.map { it.second }, "auto", TranslationPreferences.getTargetLang(context).code)
                if (!isActive || currentOperationId != operationId) return@launch
                val translated = items.map { it.first }.zip(translations)
                    .mapNotNull { (id, translation) -> translation?.let { id to it } }
                if (translated.isNotEmpty()) injectTranslations(documentId, translated)
            }
        }
    }

    /**
     * The extension receives items as id and translation pairs, plus the document identity,
     * display mode and style. No reply is awaited.
     */
    private fun injectTranslations(documentId: String, translations: List<Pair<String, String>>) {
        val data = JSONObject().apply {
            put("items", JSONArray().apply {
                translations.forEach { (id, translation) ->
                    put(JSONObject().apply {
                        put("id", id)
                        put("translation", translation)
                    })
                }
            })
            put("documentId", documentId)
            put("mode", TranslationPreferences.getMode(context).id)
            put("style", TranslateStyleManager.toJSON(context))
        }
        NativeMessagingBridge.sendToExtension("injectTranslationsNative", data)
    }

    private fun extractionRequestData(): JSONObject {
        return JSONObject().apply {
            // With no active tab, the rule engine is asked for the config of an empty URL.
            put("config", TranslateRuleEngine.getConfigForPage(TabManager.activeTab?.url ?: ""))
        }
    }

    /**
     * Used only for logging; "general" marks a URL with no matching rule.
     */
    private fun activeRuleSummary(): String {
        val url = TabManager.activeTab?.url.orEmpty()
        val rule = TranslateRuleEngine.findRuleForUrl(url)
        return "rule=${rule?.id ?: "general"} url=$url"
    }

    @Synchronized
    private fun finishTranslation(success: Boolean, operationId: Long) {
        // A finish from a superseded run must not overwrite the current state. The lock, shared
        // with the methods that bump operationId, keeps the check and the write together.
        if (operationId != this.operationId) return
        // Success leads to TRANSLATED, which keeps polling alive; failure returns to IDLE.
        state = if (success) State.TRANSLATED else State.IDLE
        EventBus.post(AppEvent.PageTranslateStateChanged(if (success) "translated" else "idle"))
        // The callback is launched in scope, so it does not run once destroy has cancelled the
        // scope.
        scope.launch(Dispatchers.Main) { completionCallback?.invoke(success) }
    }

    /**
     * 恢复页面为原文
     * 委托扩展 content script 移除翻译注入
     */
    @Synchronized
    fun restorePage() {
        // Also stops a run that is still translating, not only a finished page.
        if (state == State.IDLE) return
        operationId += 1
        job?.cancel()
        monitorJob?.cancel()

        // 委托扩展 content script 恢复原文
        NativeMessagingBridge.sendToExtension("restoreTranslationsNative")

        // The state becomes IDLE without waiting for the extension to confirm the restore.
        state = State.IDLE
        EventBus.post(AppEvent.PageTranslateStateChanged("idle"))
    }

    /**
     * 取消正在进行的翻译
     */
    @Synchronized
    fun cancel() {
        // Unlike restorePage, this runs even when already IDLE and asks the extension to remove
        // nothing.
        operationId += 1
        job?.cancel()
        monitorJob?.cancel()
        state = State.IDLE
        EventBus.post(AppEvent.PageTranslateStateChanged("idle"))
    }

    /**
     * 通知页面已切换
     * 取消当前翻译并重置状态
     */
    fun onPageChanged() {
        // Stops work without asking the extension to restore the original text.
        cancel()
    }

    /**
     * 销毁控制器，释放协程资源
     */
    fun destroy() {
        cancel()
        // After this, scope.launch starts nothing, so the controller cannot translate again.
        scope.cancel()
    }

    companion object {
        private const val TAG = "WebTranslateCtrl"
        /** 批次大小 */
        private const val BATCH_SIZE = 8
        /** 单次提取处理的最大段落数 */
        private const val MAX_PARAGRAPHS = 80
        private const val MAX_ATTEMPTS = 1
        private const val DYNAMIC_SCAN_INTERVAL_MS = 1500L
        private const val BRIDGE_TIMEOUT_MS = 5_000L
    }
}
