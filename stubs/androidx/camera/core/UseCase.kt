// Stand-in for CameraX's UseCase (CameraX is not served here): what a camera is bound to.
package androidx.camera.core

abstract class UseCase
