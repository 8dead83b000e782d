package com.fyber.offerwall

import android.graphics.Bitmap

internal enum class ScreenshotTarget(val extension: String, val compressFormat: Bitmap.CompressFormat) {

    PNG("png", Bitmap.CompressFormat.PNG),
    JPEG("jpg", Bitmap.CompressFormat.JPEG);

    companion object {
        /**
         * The match is exact and case-sensitive. "png" and "jpg" match, while "PNG" or "jpeg"
         * return null.
         */
        fun fromExtension(format: String): ScreenshotTarget? {
            return when(format) {
                ScreenshotTarget.PNG.extension -> ScreenshotTarget.PNG
                ScreenshotTarget.JPEG.extension -> ScreenshotTarget.JPEG
                else -> null
            }
        }
    }
}
