// Stand-in for CameraX's ImageInfo (CameraX is not served here): how a camera frame is turned.
package androidx.camera.core

class ImageInfo(val rotationDegrees: Int)
