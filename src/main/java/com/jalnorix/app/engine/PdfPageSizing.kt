/*
 * Scales page dimensions so the longer side reaches maxSide, while upscaling is capped at
 * maxUpscale. Example: with the defaults, 600x800 gives a scale of min(2400/800 = 3, 2) = 2, so
 * the result is 1200x1600. Neither side is allowed to round down to 0.
 */
package com.jalnorix.app.engine

import kotlin.math.roundToInt

internal object PdfPageSizing {

    data class Size(
        val width: Int,
        val height: Int,
    )

    fun fit(
        width: Int,
        height: Int,
        maxSide: Int = 2400,
        maxUpscale: Float = 2f,
    ): Size {
        require(width > 0 && height > 0) { "PDF page dimensions must be positive" }
        require(maxSide > 0 && maxUpscale > 0f) { "PDF sizing limits must be positive" }

        val longestSide = maxOf(width, height)
        val scale = (maxSide.toFloat() / longestSide).coerceAtMost(maxUpscale)
        return Size(
            width = (width * scale).roundToInt().coerceAtLeast(1),
            height = (height * scale).roundToInt().coerceAtLeast(1),
        )
    }
}
