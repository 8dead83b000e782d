/*
 * Pairs each screenshot format with its file extension and the Bitmap compression format used to
 * write it.
 */
package com.fyber.offerwall

import android.graphics.Bitmap

internal enum class ScreenshotFormat(val extension: String, val compressFormat: Bitmap.CompressFormat) {

    PNG("png", Bitmap.CompressFormat.PNG),
    JPEG("jpg", Bitmap.CompressFormat.JPEG);

    companion object {
        /**
         * Matching is exact and case-sensitive: "jpg" gives JPEG, while "jpeg" or "PNG" give null.
         */
        fun fromExtension(format: String): ScreenshotFormat? {
            return when(format) {
                ScreenshotFormat.PNG.extension -> ScreenshotFormat.PNG
                ScreenshotFormat.JPEG.extension -> ScreenshotFormat.JPEG
                else -> null
            }
        }
    }
}
