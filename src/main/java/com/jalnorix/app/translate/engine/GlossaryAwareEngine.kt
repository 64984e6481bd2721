/*
 * Wraps another TranslateEngine so that glossary terms stored for the request's target language
 * are applied to its output. prepare loads the terms for each call. For engines that take glossary
 * prompts, it passes the terms along with the request. For other engines, it swaps source terms
 * for placeholders in the text. The returned restore function then fixes up the delegate's output.
 * Id, name and streaming support come from the delegate, while glossary-prompt support is always
 * reported as true.
 */
package com.jalnorix.app.translate.engine

import android.content.Context
import com.jalnorix.app.data.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class GlossaryAwareEngine(
    context: Context,
    private val delegate: TranslateEngine
) : TranslateEngine {

    private val appContext = context.applicationContext

    override val id: String get() = delegate.id
    override val displayName: String get() = delegate.displayName
    override val supportsStream: Boolean get() = delegate.supportsStream

    override suspend fun translate(request: TranslateRequest): Result<TranslateResult> {
        val prepared = prepare(request)
        return delegate.translate(prepared.request).map { result ->
            result.copy(translatedText = prepared.restore(result.translatedText))
        }
    }

    override fun translateStream(request: TranslateRequest): Flow<String> = flow {
        val prepared = prepare(request)
        if (prepared.terms.isEmpty()) {
            emitAll(delegate.translateStream(prepared.request))
        } else {
            // Glossary terms need the whole output, so chunks are buffered and emitted once restored.
            val buffer = StringBuilder()
            // When terms exist, callers get one restored string only after the delegate's flow
            // completes, with no partial chunks.
            delegate.translateStream(prepared.request).collect { buffer.append(it) }
            emit(prepared.restore(buffer.toString()))
        }
    }

    private suspend fun prepare(request: TranslateRequest): PreparedRequest {
        val terms = AppDatabase.get(appContext)
            .glossaryDao()
            .getByTargetLang(request.targetLang)
            .filter { it.sourceText.isNotBlank() && it.targetText.isNotBlank() }
            .map { GlossaryTerm(it.sourceText, it.targetText) }

        if (terms.isEmpty()) {
            // With no usable terms, the request passes through unchanged and restore is the
            // identity.
            return PreparedRequest(request, emptyList()) { it }
        }
        if (delegate.supportsGlossaryPrompt) {
            return PreparedRequest(
                request = request.copy(glossary = terms),
                terms = terms
            ) { translated -> GlossaryTextTransformer.enforce(translated, terms) }
        }

        // Engines without glossary prompts get placeholders that are swapped back after translation.
        val protectedText = GlossaryTextTransformer.protect(request.text, terms)
        // Example: "Hello World" with World→Welt is sent as "Hello __NT_GLOSSARY_0__". Restore
        // puts "Welt" back, then enforce replaces any leftover bare "World".
        return PreparedRequest(
            request = request.copy(text = protectedText.text, glossary = terms),
            terms = terms
        ) { translated ->
            GlossaryTextTransformer.enforce(protectedText.restore(translated), terms)
        }
    }

    override val supportsGlossaryPrompt: Boolean get() = true

    /**
     * An empty terms list tells translateStream it can pass chunks through unbuffered.
     */
    private data class PreparedRequest(
        val request: TranslateRequest,
        val terms: List<GlossaryTerm>,
        val restore: (String) -> String
    )
}
