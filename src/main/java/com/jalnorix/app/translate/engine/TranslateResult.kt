/*
 * Translation output; detectedLang stays null unless the engine fills it.
 */
package com.jalnorix.app.translate.engine

data class TranslateResult(
    val translatedText: String,
    val detectedLang: String? = null,
    val engine: String = "",
)
