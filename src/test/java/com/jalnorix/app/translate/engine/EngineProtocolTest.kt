/*
 * Drives each kind of engine through EngineRegistry against TestServer and expects "Hello world"
 * in English to come back as 你好世界. Free engines need nothing. Keyed engines use keys that
 * EngineCredentialStore stores and then applies. Custom engines come from the Room table once the
 * registry reloads, and the proxy engines need a TestServer sign-in first. Glossary rows inserted
 * before a call change its output, and server failures come back as failed Results.
 */
package com.jalnorix.app.translate.engine

import com.jalnorix.app.TestServer
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.CustomEngine
import com.jalnorix.app.data.GlossaryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each engine protocol through EngineRegistry, as App.onCreate set it up, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EngineProtocolTest {
    private val context = RuntimeEnvironment.getApplication()
    private val request = TranslateRequest("Hello world", "en", "zh-CN")

    @Before
    fun startServer() {
        // Only reads the property, so the server exists before any test builds a URL from its base
        // address.
        TestServer.server
    }

    // The database outlives each test's app in Robolectric's sandbox, so what a test stores goes.
    @After
    fun clearStoredEnginesAndTerms() = runBlocking {
        AppDatabase.get(context).glossaryDao().deleteAll()
        // Every stored custom engine row is deleted one at a time.
        AppDatabase.get(context).customEngineDao().getAllSync().forEach { AppDatabase.get(context).customEngineDao().delete(it) }
    }

    /**
     * getOrThrow turns a failed Result into a thrown exception, so a broken engine fails the test
     * with its own error.
     */
    private fun translate(id: String, req: TranslateRequest = request): String = runBlocking {
        EngineRegistry.get(context, id).translate(req).getOrThrow().translatedText
    }

    @Test
    fun googleAndMicrosoftTranslateWordByWord() {
        assertEquals("你好世界", translate("google"))
        assertEquals("你好世界", translate("microsoft"))
    }

    @Test
    fun keyedEnginesUseTheKeysFromSettings() {
        EngineCredentialStore.put(context, "deepl", mapOf("key" to "deepl-key", "free" to "true"))
        EngineCredentialStore.put(
            context, "openai",
            mapOf("key" to "sk-test", "url" to TestServer.server.baseUrl() + "/v1", "model" to "gpt-4o-mini")
        )
        // Keys are stored first and then applied to the registered engines; the translations below
        // depend on both steps.
        EngineCredentialStore.configureRegisteredEngines(context)
        assertEquals("你好世界", translate("deepl"))
        assertEquals("你好世界", translate("openai"))
    }

    @Test
    fun customEngineTranslatesPlainAndStreamed() = runBlocking {
        AppDatabase.get(context).customEngineDao().insert(
            CustomEngine(name = "Local", apiKey = "custom-key", baseUrl = TestServer.server.baseUrl() + "/v1", model = "m")
        )
        // The registry is reloaded after the insert so the new row becomes an engine; single()
        // then also proves that exactly one exists.
        EngineRegistry.reloadCustomEngines(context)
        val engine = EngineRegistry.customEngines().single()
        assertTrue(engine.supportsStream)
        assertEquals("你好世界", engine.translate(request).getOrThrow().translatedText)
        // The streamed chunks, joined, must equal the plain translation.
        assertEquals("你好世界", engine.translateStream(request).toList().joinToString(""))
        // An error thrown by the collector reaches it and is not taken for a malformed line.
        val collected = runCatching { withContext(Dispatchers.IO) { engine.translateStream(request).collect { error("stop") } } }
        assertEquals("stop", collected.exceptionOrNull()?.message)
    }

    @Test
    fun signedInProxyEnginesTranslate() {
        // The imt_ proxy engines translate only for a signed-in account.
        TestServer.signIn()
        assertEquals("你好世界", translate("imt_gpt"))
        assertEquals("你好世界", translate("imt_babelfast"))
    }

    @Test
    fun hyMtRefreshesAnExpiredTokenOnce() {
        TestServer.signIn()
        assertEquals("你好世界", translate("imt_hymt"))
        // After the tokens expire, the second call must still succeed, so the engine renews its
        // token and retries.
        TestServer.server.expireAccessTokens()
        assertEquals("你好世界", translate("imt_hymt"))
    }

    @Test
    fun glossaryTermsReachEnginesAsPlaceholdersOrPrompt() {
        runBlocking {
            AppDatabase.get(context).glossaryDao().insert(GlossaryEntry(sourceText = "world", targetText = "地球"))
        }
        // Google has no glossary prompt: the term is protected by a placeholder and swapped back.
        assertEquals("你好地球", translate("google").replace(" ", ""))
        TestServer.signIn()
        // The proxy chat engine gets the term in its system prompt.
        assertEquals("你好地球", translate("imt_gpt").replace(" ", ""))

        // A target that holds its source is given once, and a short term such as "nt" leaves the
        // placeholder of an earlier term whole.
        runBlocking {
            AppDatabase.get(context).glossaryDao().deleteAll()
            AppDatabase.get(context).glossaryDao().insert(GlossaryEntry(sourceText = "world", targetText = "world 地球"))
        }
        // "world 地球" contains its own source "world", yet the result holds "world" only once.
        assertEquals("你好world地球", translate("google").replace(" ", ""))
        assertEquals("你好world地球", translate("imt_gpt").replace(" ", ""))
        runBlocking {
            AppDatabase.get(context).glossaryDao().deleteAll()
            AppDatabase.get(context).glossaryDao().insert(GlossaryEntry(sourceText = "world", targetText = "地球"))
            AppDatabase.get(context).glossaryDao().insert(GlossaryEntry(sourceText = "nt", targetText = "新"))
        }
        assertEquals("你好地球", translate("google").replace(" ", ""))
    }

    @Test
    fun serverErrorsReachTheCallerAsTheEngineError() = runBlocking {
        TestServer.server.failNext("/translate_a/single", 500, "boom")
        val failed = EngineRegistry.get(context, "google").translate(request)
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("HTTP 500"))
        TestServer.server.failNext("/translate_a/single", 200, "not json")
        assertTrue(EngineRegistry.get(context, "google").translate(request).isFailure)
    }
}
