// Stand-in for CameraX's PreviewView (CameraX is not served here): the view a Preview draws into.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider = Preview.SurfaceProvider { }
}
