package com.jalnorix.app.engine

/**
 * Limits what one image may send for translation: at most [MAX_BLOCKS] blocks with text and
 * [MAX_TOTAL_CHARS] characters in all; and splits long block text into request-sized chunks.
 */
internal object ImageOcrBudget {
    const val MAX_BLOCKS = 100
    const val MAX_TOTAL_CHARS = 20_000
    const val MAX_CHUNK_CHARS = 4_000

    /**
     * Blocks keep their recognition order. Blank blocks are dropped; a block longer than the
     * remaining allowance is skipped whole and consumes nothing, so a later shorter one may still
     * fit. Selection stops once [MAX_BLOCKS] blocks are kept.
     */
    fun select(blocks: List<ImageOcrPipeline.OcrBlock>): List<ImageOcrPipeline.OcrBlock> {
        var remaining = MAX_TOTAL_CHARS
        val selected = mutableListOf<ImageOcrPipeline.OcrBlock>()
        for (block in blocks) {
            if (selected.size == MAX_BLOCKS) break
            if (block.text.isBlank() || block.text.length > remaining) continue
            remaining -= block.text.length
            selected += block
        }
        return selected
    }

    /**
     * 9000 chars give chunks of 4000, 4000 and 1000.
     */
    fun chunks(text: String): List<String> = text.chunked(MAX_CHUNK_CHARS)
}
