// Stand-in for ML Kit's FaceDetection (ML Kit face detection is not served here): gives detectors; a run sets what faces a frame holds.
package com.google.mlkit.vision.face

import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    /** The faces in a frame (a device stand-in cannot look at pixels). */
    @JvmStatic var seen: (InputImage) -> List<Face> = { emptyList() }

    @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
