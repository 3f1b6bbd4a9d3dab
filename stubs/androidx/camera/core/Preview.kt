// Stand-in for CameraX's Preview use case (CameraX is not served here): the picture goes to a PreviewView.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested() }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(p: SurfaceProvider?) { provider = p }

    class Builder {
        fun build() = Preview()
    }
}
