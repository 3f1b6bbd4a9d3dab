// Stand-in for CameraX's ImageProxy (CameraX is not served here): one camera frame; close() frees the camera for the next one.
package androidx.camera.core

import android.media.Image

class ImageProxy internal constructor(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit,
) : AutoCloseable {
    private var closed = false

    override fun close() {
        synchronized(this) { if (closed) return; closed = true }
        image?.close()
        onClose()
    }
}
