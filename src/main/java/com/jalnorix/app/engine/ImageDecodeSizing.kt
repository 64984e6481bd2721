package com.jalnorix.app.engine

internal object ImageDecodeSizing {

    data class Size(
        val width: Int,
        val height: Int,
    )

    fun fit(
        width: Int,
        height: Int,
        maxSide: Int = 2048,
    ): Size {
        require(width > 0 && height > 0) { "图片尺寸无效" }
        require(maxSide > 0) { "Image sizing limit must be positive" }

        /**
         * Images are only scaled down, never up: the longest side is brought to maxSide. For
         * example, 4000x3000 scales by 0.512 to 2048x1536; 1200x800 stays as it is.
         */
        val fitted = PdfPageSizing.fit(width, height, maxSide, maxUpscale = 1f)
        return Size(fitted.width, fitted.height)
    }
}
