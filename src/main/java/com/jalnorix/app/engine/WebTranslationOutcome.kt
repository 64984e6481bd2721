package com.jalnorix.app.engine

/**
 * Decides whether a web translation run counts as successful.
 */
object WebTranslationOutcome {
    fun completedBatchIsSuccess(successfulTranslations: Int, totalParagraphs: Int): Boolean {
        // One translated paragraph is enough; a page with no paragraphs also succeeds.
        return successfulTranslations > 0 || totalParagraphs == 0
    }

    fun noPendingParagraphsIsSuccess(existingTranslations: Int): Boolean {
        // Having nothing left to translate succeeds only if earlier translations exist.
        return existingTranslations > 0
    }
}
