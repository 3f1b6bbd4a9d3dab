// Stand-in for CameraX's ProcessCameraProvider (CameraX is not served here): a front camera whose film (frames) a run sets.
package androidx.camera.lifecycle

import android.content.Context
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val film: List<Image>) {
    private var owner: LifecycleOwner? = null

    fun unbindAll() { owner = null }

    /** Frames go to the bound ImageAnalysis in order, each once the previous one is closed, while the owner lives. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        this.owner = owner
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val queue = ArrayDeque(film)
        fun next() {
            if (this.owner !== owner || owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
            val img = queue.removeFirstOrNull() ?: return
            analysis.deliver(ImageProxy(img, ImageInfo(270)) { next() })
        }
        next()
    }

    companion object {
        /** What the front camera films, frame by frame; null when the phone has no usable camera. */
        @JvmStatic var frames: List<Image>? = null

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val film = frames ?: return Futures.immediateFailedFuture(IllegalStateException("no camera"))
            return Futures.immediateFuture(ProcessCameraProvider(film))
        }
    }
}
