package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * «Ляля-защитница»: настройки, SMS родителям (с местом, через Sos), запись звука,
 * улики и голосовой вход на экран ZashchitaActivity.
 */
object Zashchita {

    val main = Handler(Looper.getMainLooper())
    @Volatile private var screenUp = false
    private var rec: MediaRecorder? = null
    private val stopRec = Runnable { stopRecording() }

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("zashchita", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("on", false)
    fun agreed(c: Context) = prefs(c).getBoolean("agreed", false)
    fun child(c: Context) = prefs(c).getString("child", "") ?: ""
    fun childName(c: Context) = child(c).ifBlank { Tr.s("Ваш ребёнок") }
    fun parentsRaw(c: Context) = prefs(c).getString("parents", "") ?: ""
    fun recordOn(c: Context) = prefs(c).getBoolean("record", true)
    fun careOn(c: Context) = prefs(c).getBoolean("care", true)
    fun blockerOn(c: Context) = prefs(c).getBoolean("blocker", false)
    fun setBlocker(c: Context, on: Boolean) = prefs(c).edit().putBoolean("blocker", on).apply()
    fun secret(c: Context) = prefs(c).getString("secret", "") ?: ""
    fun setSecret(c: Context, s: String) = prefs(c).edit().putString("secret", s.trim()).apply()

    /** Номера родителей; пусто — близкие из «Защита и SOS». */
    fun parents(c: Context): List<String> =
        parentsRaw(c).split(',', ';', '\n')
            .map { it.filter { ch -> ch.isDigit() || ch == '+' } }
            .filter { it.length >= 5 }
            .ifEmpty { Sos.contacts(c) }

    fun save(c: Context, on: Boolean, agreed: Boolean, child: String, parents: String, record: Boolean, care: Boolean) {
        prefs(c).edit().putBoolean("on", on).putBoolean("agreed", agreed)
            .putString("child", child.trim()).putString("parents", parents.trim())
            .putBoolean("record", record).putBoolean("care", care).apply()
    }

    /** Текст SMS с меткой вида, которую ParentAlert.kindOf узнаёт на телефоне родителя. */
    @Suppress("UNUSED_PARAMETER")
    fun mk(c: Context, marker: String, text: String): String =
        "🌸" + marker + " " + text.removePrefix("🌸").trimStart()

    private fun training(c: Context) = System.currentTimeMillis() < prefs(c).getLong("trainUntil", 0L)
    fun endTest(c: Context) = prefs(c).edit().remove("trainUntil").apply()

    /**
     * SMS родителям вида kind (URGENT/CARE/TALK/CANCEL/TEST) с местом. training — учебная:
     * зелёное SMS и 3 минуты, когда «Ляля, мне страшно» открывает учебную тревогу.
     * onDone получает число номеров, 0 — не отправлено.
     */
    fun sendAlert(c: Context, kind: String, onDone: (Int) -> Unit = {}, training: Boolean = false) {
        val app = c.applicationContext
        if (training) prefs(app).edit().putLong("trainUntil", System.currentTimeMillis() + 3 * 60_000L).apply()
        val to = parents(app)
        if (!Sos.hasSms(app) || to.isEmpty()) { main.post { onDone(0) }; return }
        if (kind == "URGENT" && !training) { sendAlarm(app); main.post { onDone(to.size) }; return }
        val name = childName(app)
        val text = when {
            training || kind == "TEST" -> Tr.f("🟢 Учебная тревога: {0} учится звать Лялю-защитницу. Всё в порядке, ничего делать не нужно.", name)
            kind == "CARE" -> mk(app, "💗", Tr.f("🌸 Ляля: {0} сейчас очень плохо на душе. Позвоните или придите поговорить — не ругать. Детская линия: 116 111.", name))
            kind == "CANCEL" -> mk(app, "✋", Tr.f("🌸 Отбой тревоги: {0} говорит, что уже не страшно. Всё равно позвоните.", name))
            else -> mk(app, "💬", Tr.f("🌸 Ляля: {0} хочет с вами поговорить. Позвоните или придите.", name))
        }
        Sos.locate(app) { loc ->
            Sos.sendAll(app, text + " " + Sos.where(loc), to = to)
            main.post { onDone(to.size) }
        }
    }

    fun sendAlarm(c: Context) {
        val app = c.applicationContext
        Sos.locate(app, false, ZashchitaSendAlarm(app, parents(app)))
    }
    fun sendTest(c: Context) = sendAlert(c, "TEST")
    fun sendCancel(c: Context) = sendAlert(c, "CANCEL")
    fun sendTalk(c: Context) = sendAlert(c, "TALK")
    fun sendCare(c: Context) = sendAlert(c, "CARE")

    private fun tell(c: Context, text: String) {
        val app = c.applicationContext
        Sos.locate(app) { loc -> Sos.sendAll(app, mk(app, "💬", text) + " " + Sos.where(loc), to = parents(app)) }
    }

    // ---------------------------------------------------------------- запись звука

    private fun recDir(c: Context) = File(c.applicationContext.filesDir, "zashchita").apply { mkdirs() }

    fun recordings(c: Context): List<File> =
        (recDir(c).listFiles { f -> f.name.endsWith(".m4a") }?.toList() ?: emptyList())
            .sortedWith(ZashchitaRecordingsOrder())

    /** 3 минуты звука после тревоги, если родители разрешили запись. */
    fun startRecording(c: Context) { if (recordOn(c)) record(c, "zapis-", 3 * 60_000L) }

    private fun record(c: Context, prefix: String, ms: Long) {
        if (rec != null) return
        val app = c.applicationContext
        WakeService.instance?.releaseMic(true)
        val f = File(recDir(app), prefix + SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date()) + ".m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
            rec = r
            main.postDelayed(stopRec, ms)
        } catch (_: Exception) {
            runCatching { r.release() }; f.delete()
            WakeService.instance?.releaseMic(false)
        }
    }

    fun stopRecording() {
        main.removeCallbacks(stopRec)
        val r = rec ?: return
        rec = null
        runCatching { r.stop() }
        runCatching { r.release() }
        WakeService.instance?.releaseMic(false)
    }

    // ---------------------------------------------------------------- улики

    private fun evDir(c: Context) = File(c.applicationContext.filesDir, "evidence").apply { mkdirs() }

    fun evidence(c: Context): List<File> =
        (evDir(c).listFiles { f -> f.name.endsWith(".txt") }?.toList() ?: emptyList())
            .sortedWith(ZashchitaEvidenceOrder())

    /** Первая строка — заголовок (на экране не показывается), пакет — в скобках для жалобы. */
    fun saveEvidence(c: Context, app: String, pkg: String, who: String, conv: String, text: String, at: Long) {
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(at))
        val body = Tr.s("Улика «Ляли-защитницы»") + "\n" +
            Tr.f("Кто: {0}", who.ifBlank { "?" }) + "\n" +
            Tr.f("Где: {0} ({1}){2}", app, pkg, if (conv.isNotBlank()) ", «$conv»" else "") + "\n" +
            Tr.f("Когда: {0}", time) + "\n" +
            Tr.f("Текст: {0}", text) + "\n"
        runCatching { File(evDir(c), "ev-$at-${System.nanoTime()}.txt").writeText(body) }
    }

    // ---------------------------------------------------------------- экран

    fun setUiUp(up: Boolean) { screenUp = up }

    /** Экран закрыт — голосовая служба снова слушает. */
    fun done(c: Context) { WakeService.instance?.hold(false) }

    private val PHRASES = listOf(
        ZashchitaActivity.MODE_FRIEND to "(друга|подругу|друзей) (бьют|обижают|травят)|помочь другу|помочь подруге",
        ZashchitaActivity.MODE_LURE to "просил[аи]? (меня |тебя )?забрать|садись в машину|зов[уе]т (меня )?с собой|покажу щенков",
        ZashchitaActivity.MODE_HURT to "меня (ударили|бьют|избили|толкнули|обижают)|мне больно",
        ZashchitaActivity.MODE_DRUG to "предлага[юе]т (покурить|выпить|таблетк\\p{L}*|конфет\\p{L}*|порошок)",
        ZashchitaActivity.MODE_TASK to "(дали|дают|прислали) задани\\p{L}*|заставляют",
        ZashchitaActivity.MODE_CARE to "мне (очень )?плохо|мне обидно|не хочу жить|меня никто не любит",
        ZashchitaActivity.MODE_SAD to "мне (грустно|скучно|одиноко)",
        ZashchitaActivity.MODE_ALARM to "мне страшно|я боюсь|я потерял(ся|ась)",
    ).map { (m, rx) -> m to Regex("(?<!\\p{L})($rx)(?!\\p{L})") }

    /** Услышанная фраза ребёнка («Ляля, мне страшно»…) открывает свой экран. true — фраза наша. */
    fun heard(c: Context, text: String): Boolean {
        if (!enabled(c) || screenUp) return false
        val t = text.lowercase().replace('ё', 'е')
        var mode = PHRASES.firstOrNull { it.second.containsMatchIn(t) }?.first ?: return false
        if (mode == ZashchitaActivity.MODE_CARE && !careOn(c)) return false
        if (mode == ZashchitaActivity.MODE_ALARM && training(c)) mode = ZashchitaActivity.MODE_TEST
        open(c, mode)
        return true
    }

    /** Открывает экран Ляли в режиме mode; SMS тех режимов, где экран говорит «я уже написала маме». */
    internal fun open(c: Context, mode: String) {
        val app = c.applicationContext
        WakeService.instance?.hold(true)
        val name = childName(app)
        when (mode) {
            ZashchitaActivity.MODE_LURE -> { Sos.locate(app, false, ZashchitaLureAlert(app, parents(app))); startRecording(app) }
            ZashchitaActivity.MODE_HURT -> Sos.locate(app, false, ZashchitaHurtAlert(app))
            ZashchitaActivity.MODE_FRIEND -> record(app, "druzhba-", 5 * 60_000L)
            ZashchitaActivity.MODE_TASK -> tell(app, Tr.f("🌸 Ляля: {0} получил(а) опасное «задание» (взять чужое, сделать больно, скрыть от вас). Ляля сказала ребёнку «Стоп. Это не игра». Поговорите спокойно, не ругайте.", name))
            ZashchitaActivity.MODE_DRUG -> tell(app, Tr.f("🌸 Ляля: {0} говорит, что ему/ей предлагали покурить, выпить, таблетки или «конфеты». Спокойно расспросите, кто и где.", name))
        }
        app.startActivity(Intent(app, ZashchitaActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(ZashchitaActivity.EXTRA_MODE, mode))
    }
}
