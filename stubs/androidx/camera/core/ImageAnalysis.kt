// Stand-in for CameraX's ImageAnalysis (CameraX is not served here): hands camera frames to an analyzer on its executor.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }

    /** The camera sends the next frame only after this one is closed, so the analyzer always gets the latest. */
    internal fun deliver(frame: ImageProxy) {
        val a = analyzer; val e = executor
        if (a == null || e == null) frame.close() else e.execute { a.analyze(frame) }
    }

    class Builder {
        fun setBackpressureStrategy(s: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
