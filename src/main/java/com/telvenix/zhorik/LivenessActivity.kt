/*
 * Runs a face-gesture check on front-camera frames with ML Kit, either to admit the user or to
 * record a gesture template. CameraX delivers frames on a single-thread executor to analyze, which
 * picks the largest face. In enroll mode it sends that face to handleEnroll, which averages the
 * matching frames into a JSON template. Otherwise it drives a phase state machine: a neutral face,
 * then the real or decoy sign checked by matchSign against stored templates, then a head turn in a
 * random direction. Templates and sign names are kept in the "seif" SharedPreferences. The done
 * flag makes sure a result is set and finish is called only once.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Вход по жесту лица (ML Kit Face).
 *
 * Вход: сначала пользователь спокойно смотрит в камеру (короткая пауза), затем
 * выполняет СВОЙ знак, затем поворачивает голову в случайную сторону.
 * Над камерой крупная подсказка + индикатор шагов.
 *
 * Запись (enroll=true): пользователь повторяет знак несколько раз; средние параметры
 * лица за повторы (улыбка, наклон, какой глаз закрыт) сохраняются как шаблон
 * для real или decoy. При входе лицо сверяется с этим шаблоном.
 *
 * Результат: RESULT_OK, RESULT_DECOY (совпал ложный знак) или RESULT_NO_CAMERA.
 */
class LivenessActivity : AppCompatActivity() {

    /**
     * Static helpers read the same preferences file the activity writes, so callers can check
     * enrollment state without starting the activity.
     */
    companion object {
        const val EXTRA_ENROLL = "enroll"
        const val EXTRA_WHICH = "which" // "real" | "decoy" — под что записываем знак
        /**
         * Custom result codes 2 and 3 differ from Android's RESULT_OK (-1) and RESULT_CANCELED
         * (0), so a caller can tell a decoy match or a camera failure from a normal exit.
         */
        const val RESULT_NO_CAMERA = 2
        const val RESULT_DECOY = 3 // жест совпал с ложным (decoy) знаком

        /**
         * Every sign name and template key in this class goes through this one private preferences
         * file.
         */
        fun sp(c: Context): SharedPreferences = c.getSharedPreferences("seif", Context.MODE_PRIVATE)

        /** Сохранённый знак для real или decoy. */
        fun signOf(c: Context, which: String): String =
            sp(c).getString(if (which == "decoy") "gesture_decoy" else "gesture", "smile") ?: "smile"

        /**
         * Checks only that the key is present, not that its value parses; loadTpl turns unreadable
         * JSON into null, and matchSign then falls back to fixed thresholds.
         */
        fun enrolled(c: Context) = sp(c).contains("gesture_tpl")
        fun decoyEnrolled(c: Context) = sp(c).contains("gesture_decoy_tpl")

        /**
         * A linked map keeps insertion order; its keys are the same sign strings handled by
         * roughlyDoing, matchSign and howTo.
         */
        val SIGNS = linkedMapOf(
            "smile" to "Улыбка (своя — широкая или сдержанная)",
            "wink_left" to "Подмигнуть левым глазом",
            "wink_right" to "Подмигнуть правым глазом",
            "blink" to "Зажмурить оба глаза",
            "tilt_left" to "Наклонить голову влево (к плечу)",
            "tilt_right" to "Наклонить голову вправо (к плечу)"
        )

        /**
         * Any unknown sign name gets the generic instruction from the else branch.
         */
        fun howTo(sign: String) = when (sign) {
            "smile" -> "Улыбнитесь так, как вам удобно — широко с зубами или сдержанно. Держите улыбку: сейф запомнит именно вашу."
            "wink_left" -> "Подмигните левым глазом и подержите его закрытым секунду."
            "wink_right" -> "Подмигните правым глазом и подержите его закрытым секунду."
            "blink" -> "Крепко зажмурьте оба глаза и подержите секунду."
            "tilt_left" -> "Наклоните голову влево, к плечу, и подержите."
            "tilt_right" -> "Наклоните голову вправо, к плечу, и подержите."
            else -> "Сделайте свой знак и подержите его секунду."
        }
    }

    /**
     * Density is read on each use; dpToPx truncates, so 20 dp at density 2.75 gives 55 px.
     */
    private val dp get() = resources.displayMetrics.density
    private fun dpToPx(v: Int) = (v * dp).toInt()

    private lateinit var preview: PreviewView
    private lateinit var hint: TextView
    private lateinit var steps: TextView

    /**
     * One thread runs the analyzer, so frames are analysed one at a time; it is shut down in
     * onDestroy.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Enrollment needs NEED * 3 = 9 qualifying frames, and the progress line shows one dot per 3
     * frames.
     */
    private val NEED = 3
    private var enroll = false
    private var phase = 0            // 0 нейтраль, 1 свой знак, 2 поворот головы
    private var enrollWhich = "real" // под какой знак пишем (real|decoy)
    private var realSign = "smile"
    private var enrollSign = "smile"
    private var realHits = 0
    private var decoyHits = 0
    private var realTpl: JSONObject? = null
    private var decoyTpl: JSONObject? = null
    /**
     * Counts every phase-0 frame that has a face, neutral or not, so phase 1 starts at the latest
     * on the 7th such frame.
     */
    private var neutralN = 0
    private var enrollCount = 0
    /**
     * Running sums over the frames that passed roughlyDoing, divided by enrollCount at the end;
     * eSideL and eSideR count frames where ML Kit's raw left or right eye probability was the
     * lower one.
     */
    private var eSmile = 0f; private var eEyeL = 0f; private var eEyeR = 0f; private var eRoll = 0f; private var eSideL = 0; private var eSideR = 0
    /**
     * The same threshold applies to sign hits and turn hits; with 2, two net matching frames are
     * enough.
     */
    private val NEED_IN = 2           // подтверждений знака/поворота для засчитывания шага
    private var dirHits = 0
    /**
     * The turn direction is chosen once per activity instance, when the object is constructed.
     */
    private val dir = listOf("left", "right", "up", "down").random()
    private val dirName = mapOf("left" to "влево", "right" to "вправо", "up" to "вверх", "down" to "вниз")
    /**
     * done blocks further frame processing once a result is set or a template is saved;
     * matchedDecoy records which sign completed phase 1.
     */
    private var done = false
    private var matchedDecoy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Защита от скриншотов/записи экрана пока идёт вход по жесту.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // A missing "which" extra means the real sign is recorded.
        enroll = intent.getBooleanExtra(EXTRA_ENROLL, false)
        enrollWhich = intent.getStringExtra(EXTRA_WHICH) ?: "real"
        realSign = signOf(this, "real")
        enrollSign = signOf(this, enrollWhich)
        // realTpl stays null when nothing is enrolled, and matchSign then uses only its
        // template-free checks.
        realTpl = loadTpl("gesture_tpl")
        // decoySign is filled only when a decoy template key exists; otherwise it stays empty and
        // phase 1 skips the decoy comparison.
        decoyTpl = if (decoyEnrolled(this)) loadTpl("gesture_decoy_tpl").also { decoySign = signOf(this, "decoy") } else null
        title = if (enroll) "Запомнить знак" else "Вход"

        // The preview fills the screen, and a full-size vertical overlay pins the hint and step
        // texts to the bottom.
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        preview = PreviewView(this).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
        root.addView(preview)
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.BOTTOM
            setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(28))
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        hint = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 19f
            setShadowLayer(8f, 0f, 2f, 0xFF000000.toInt())
        }
        steps = TextView(this).apply {
            setTextColor(0xFF9FE8C0.toInt()); textSize = 14f
            setShadowLayer(8f, 0f, 2f, 0xFF000000.toInt())
            setPadding(0, dpToPx(8), 0, 0)
        }
        overlay.addView(hint); overlay.addView(steps)
        root.addView(overlay)
        setContentView(root)
        // Shows the first prompt before the camera starts, so text is visible while permission is
        // asked.
        say()

        // Starts the camera at once if permission is already granted; otherwise askCam decides.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) start() else askCam.launch(Manifest.permission.CAMERA)
    }

    /**
     * Missing keys and malformed JSON both give null.
     */
    private fun loadTpl(key: String): JSONObject? =
        sp(this).getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Registered as a property initializer, which satisfies the rule that
     * registerForActivityResult be called before the activity is started.
     */
    private val askCam = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) start() else { setResult(RESULT_NO_CAMERA); finish() }
    }

    /**
     * Called after every processed frame so the hint and dots follow the current counters.
     */
    private fun say() {
        if (enroll) {
            hint.text = howTo(enrollSign)
            // For example, enrollCount 4 gives 4 / 3 = 1 filled dot and 3 − 1 = 2 empty ones.
            steps.text = "запоминаю " + "•".repeat(minOf(enrollCount / 3, NEED)) + "·".repeat(maxOf(NEED - enrollCount / 3, 0))
            return
        }
        hint.text = when (phase) {
            0 -> "Посмотрите спокойно в камеру"
            1 -> "Теперь сделайте свой знак"
            else -> "И поверните голову ${dirName[dir]}"
        }
        steps.text = when (phase) {
            0 -> "…"
            1 -> "знак " + "•".repeat(minOf(realHits, NEED_IN))
            else -> "поворот " + "•".repeat(minOf(dirHits, NEED_IN))
        }
    }

    /**
     * The detector is built here rather than at construction, so the camera is set up only after
     * permission.
     */
    private fun start() {
        val opts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build()
        // Kept in a field so onDestroy can close it.
        val detector = FaceDetection.getClient(opts).also { faceDetector = it }
        val provider = ProcessCameraProvider.getInstance(this)
        provider.addListener({
            // If the provider cannot be obtained, the activity ends with RESULT_NO_CAMERA.
            val cp = try { provider.get() } catch (e: Exception) { setResult(RESULT_NO_CAMERA); finish(); return@addListener }
            val prev = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames that arrive while one is still being processed, so
            // counters advance per analysed frame, not per camera frame.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(exec) { p -> analyze(detector, p) }
            try {
                // Clears earlier bindings before binding preview and analysis to this activity's
                // lifecycle, so they stop with it.
                cp.unbindAll(); cp.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, prev, analysis)
            } catch (e: Exception) { setResult(RESULT_NO_CAMERA); finish() }
        }, ContextCompat.getMainExecutor(this))
    }

    // Фронтальная камера зеркалит: левый глаз пользователя — правый для ML Kit.
    private fun myLeftEye(f: com.google.mlkit.vision.face.Face) = f.rightEyeOpenProbability ?: 1f
    /**
     * A missing eye probability counts as open (1f) in both helpers.
     */
    private fun myRightEye(f: com.google.mlkit.vision.face.Face) = f.leftEyeOpenProbability ?: 1f

    /** Грубая проверка знака при записи, без шаблона. */
    private fun roughlyDoing(f: com.google.mlkit.vision.face.Face, sign: String): Boolean {
        // Uses fixed thresholds without a template; for example, a roll headEulerAngleZ of −20
        // passes tilt_left and +20 passes tilt_right.
        val s = f.smilingProbability ?: 0f; val l = f.leftEyeOpenProbability ?: 1f; val r = f.rightEyeOpenProbability ?: 1f; val tz = f.headEulerAngleZ
        return when (sign) {
            "smile" -> s > 0.4f
            "wink_left" -> myLeftEye(f) < 0.45f && myRightEye(f) > 0.5f
            "wink_right" -> myRightEye(f) < 0.45f && myLeftEye(f) > 0.5f
            "blink" -> l < 0.35f && r < 0.35f
            "tilt_left" -> tz < -14f
            "tilt_right" -> tz > 14f
            else -> s > 0.4f
        }
    }

    // Сверка с сохранённым шаблоном знака:
    // smile→доля улыбки, wink→глаз, tilt→наклон.
    private fun matchSign(f: com.google.mlkit.vision.face.Face, sign: String, t: JSONObject?): Boolean {
        // Smile example: with a stored smile of 0.8, a frame at 0.7 differs by 0.1 and matches,
        // while 0.55 differs by 0.25 and fails; with no template any value above 0.35 matches.
        val s = f.smilingProbability ?: 0f; val l = f.leftEyeOpenProbability ?: 1f; val r = f.rightEyeOpenProbability ?: 1f; val tz = f.headEulerAngleZ
        return when (sign) {
            "smile" -> s > 0.35f && (t == null || kotlin.math.abs(s - t.optDouble("smile", 0.8).toFloat()) < 0.2f)
            "wink_left", "wink_right" -> {
                // The template's eye is "L" or "R"; without a template or field it is an empty
                // string.
                val eye = t?.optString("eye", "") ?: ""
                // These use ML Kit's raw eye sides, unlike the mirrored helpers used during
                // enrollment.
                val closedL = l < 0.4f && r > 0.5f; val closedR = r < 0.4f && l > 0.5f
                // A stored "L" picks closedL and "R" picks closedR; with neither, wink_left checks
                // closedR and wink_right checks closedL.
                if (eye == "L" || (eye != "R" && sign != "wink_left")) closedL else closedR
            }
            "blink" -> l < 0.3f && r < 0.3f
            "tilt_left", "tilt_right" -> { val rr = t?.optDouble("roll", Double.NaN)?.toFloat() ?: Float.NaN
                // With a stored roll, its sign picks the direction and the bound follows it: roll
                // −20 needs tz < −14 (−8 is looser), while roll −30 needs tz < −18.
                if (rr.isNaN()) { if (sign == "tilt_left") tz < -14f else tz > 14f } else { if (rr < 0f) tz < -14f && tz < rr + 12f else tz > 14f && tz > rr - 12f } }
            else -> s > 0.75f
        }
    }

    /**
     * A face counts as neutral only if it is not smiling, both eyes are open and the head is
     * nearly upright.
     */
    private fun neutral(f: com.google.mlkit.vision.face.Face) =
        (f.smilingProbability ?: 0f) < 0.4f && (f.leftEyeOpenProbability ?: 1f) > 0.6f &&
            (f.rightEyeOpenProbability ?: 1f) > 0.6f && kotlin.math.abs(f.headEulerAngleZ) < 12f

    /**
     * Yaw (Y) decides left and right at ±20 degrees, and pitch (X) decides up and down at ±12.
     */
    private fun turned(f: com.google.mlkit.vision.face.Face): Boolean {
        val y = f.headEulerAngleY; val x = f.headEulerAngleX
        return when (dir) {
            "left" -> y > 20f; "right" -> y < -20f
            "up" -> x > 12f; else -> x < -12f
        }
    }

    /**
     * Each ImageProxy must be closed on every path, or CameraX stops delivering frames; the
     * complete listener does this after detection.
     */
    private fun analyze(detector: com.google.mlkit.vision.face.FaceDetector, proxy: ImageProxy) {
        // Frames without a media image are closed and skipped.
        val media = proxy.image ?: run { proxy.close(); return }
        if (done) { proxy.close(); return }
        val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        detector.process(input).addOnSuccessListener { faces ->
            val f = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() } ?: return@addOnSuccessListener
            if (enroll) { handleEnroll(f); return@addOnSuccessListener }
            when (phase) {
                // Phase 0 advances on the first neutral face or after the 7th frame with a face.
                0 -> { neutralN++; if (neutral(f) || neutralN > 6) { phase = 1; runOnUiThread { say() } } }
                // A miss takes one point off, so hit, miss, hit, hit gives 1, 0, 1, 2. The real
                // sign is checked first, so if both reach 2 on the same frame, the real sign wins.
                1 -> {
                    // Настоящий и ложный знаки считаются независимо; промах снимает одно очко.
                    if (matchSign(f, realSign, realTpl)) realHits++ else if (realHits > 0) realHits--
                    if (decoySign.isNotEmpty() && matchSign(f, decoySign, decoyTpl)) decoyHits++ else if (decoyHits > 0) decoyHits--
                    if (realHits >= NEED_IN) { matchedDecoy = false; phase = 2 }
                    else if (decoyHits >= NEED_IN) { matchedDecoy = true; phase = 2 }
                    // Refreshes the prompt on every phase-1 frame, including the one that moves to
                    // phase 2.
                    runOnUiThread { say() }
                }
                else -> { if (turned(f)) dirHits++; if (dirHits >= NEED_IN && !done) { done = true; runOnUiThread { setResult(if (matchedDecoy) RESULT_DECOY else RESULT_OK); finish() } } else runOnUiThread { say() } }
            }
        }.addOnCompleteListener { proxy.close() }
    }

    /**
     * Each qualifying frame adds to the sums, and the template is written once 9 frames have
     * qualified.
     */
    private fun handleEnroll(f: com.google.mlkit.vision.face.Face) {
        if (roughlyDoing(f, enrollSign)) {
            // The frame votes for whichever raw eye is more closed; the majority becomes the
            // template's eye field.
            if ((f.leftEyeOpenProbability ?: 1f) < (f.rightEyeOpenProbability ?: 1f)) eSideL++ else eSideR++
            enrollCount++
            eSmile += f.smilingProbability ?: 0f
            eEyeL += f.leftEyeOpenProbability ?: 1f
            eEyeR += f.rightEyeOpenProbability ?: 1f
            eRoll += f.headEulerAngleZ
        }
        // Until 9 frames have qualified, only the progress line updates; done keeps a later frame
        // from saving a second time.
        if (enrollCount < NEED * 3 || done) { runOnUiThread { say() }; return }
        done = true
        // Here enrollCount is at least 9, so the averages never divide by zero.
        val k = enrollCount.toFloat()
        val tpl = JSONObject().put("sign", enrollSign).put("smile", eSmile / k).put("roll", eRoll / k)
            .put("eye", if (eSideL >= eSideR) "L" else "R")
        // The decoy or real key is chosen from the extra read in onCreate; apply writes
        // asynchronously.
        sp(this).edit().putString(if (enrollWhich == "decoy") "gesture_decoy_tpl" else "gesture_tpl", tpl.toString()).apply()
        runOnUiThread { Toast.makeText(this, "Знак запомнен.", Toast.LENGTH_SHORT).show(); setResult(RESULT_OK); finish() }
    }

    /**
     * Property initializers run at construction, before onCreate, so this default does not
     * overwrite the value set there.
     */
    private var decoySign = ""
    private var faceDetector: com.google.mlkit.vision.face.FaceDetector? = null

    /**
     * Failures while shutting down the executor or closing the detector are swallowed, so
     * onDestroy always completes.
     */
    override fun onDestroy() { super.onDestroy(); runCatching { exec.shutdown() }; runCatching { faceDetector?.close() } }
}
