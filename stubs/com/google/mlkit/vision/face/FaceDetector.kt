// Stand-in for ML Kit's FaceDetector (ML Kit face detection is not served here): reports the faces a run says a frame holds.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.seen(image))
    fun close() {}   // the stand-in holds no model to free
}
