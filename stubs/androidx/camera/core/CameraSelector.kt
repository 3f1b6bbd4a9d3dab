// Stand-in for CameraX's CameraSelector (CameraX is not served here): names the camera to bind.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}
