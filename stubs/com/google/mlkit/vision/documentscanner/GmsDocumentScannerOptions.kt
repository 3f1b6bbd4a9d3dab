// Stand-in for ML Kit's document scanner options (the scanner is not served): holds what KameraActivity sets.
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(
    internal val pageLimit: Int, internal val formats: IntArray
) {
    class Builder {
        private var limit = 0
        private var formats = intArrayOf(RESULT_FORMAT_JPEG)
        // No camera in the stand-in: pages always come from the gallery, so these two are only kept for the calls.
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setScannerMode(mode: Int) = this
        fun setPageLimit(n: Int) = apply { limit = n }
        fun setResultFormats(first: Int, vararg more: Int) = apply { formats = intArrayOf(first, *more) }
        fun build() = GmsDocumentScannerOptions(limit, formats)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}
