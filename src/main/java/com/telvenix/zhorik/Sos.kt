/*
 * Turns recognized speech into emergency actions and sends SMS alerts with a location to saved
 * contacts. check() is the entry point: it matches heard text against a secret phrase, disaster
 * phrases and help words, then either starts a quiet SMS through silent() or raises the alarm
 * screen, noise and notification through loud(). Location comes from locate(), which hands a fix
 * to a callback, and every SMS path ends in sendAll(), whose per-part sent broadcasts a receiver
 * registered once turns into readable results. Settings live in one private preferences file,
 * while cooldown timestamps, the help-hit window and scheduled update runnables are kept in memory
 * on this singleton. Delayed work runs on a main-thread Handler, so follow-up messages and
 * timeouts fire on the main looper.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Sos {

    /**
     * Always goes through the application context, so every caller reads and writes the same
     * preferences file whatever Context it passes in.
     */
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun enabled(c: Context): Boolean = prefs(c).getBoolean(K_ENABLED, false)
    /**
     * The elvis only covers the platform's nullable return; a missing key already reads back as
     * the empty default.
     */
    fun secret(c: Context): String = prefs(c).getString(K_SECRET, "") ?: ""
    fun contactsRaw(c: Context): String = prefs(c).getString(K_CONTACTS, "") ?: ""
    fun who(c: Context): String = prefs(c).getString(K_WHO, "") ?: ""
    /**
     * Loud alarms on help words default to on, while the main switch read by enabled() defaults to
     * off.
     */
    fun loudOn(c: Context): Boolean = prefs(c).getBoolean(K_LOUD, true)

    fun secretScreen(c: Context): Boolean = prefs(c).getBoolean(K_SECRET_SCREEN, false)
    fun setSecretScreen(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(K_SECRET_SCREEN, on).apply()
    }

    fun disasterOn(c: Context): Boolean = prefs(c).getBoolean(K_DISASTER, true)
    /**
     * Falls back to DEFAULT_DISASTER until saveDisaster has stored a list of its own.
     */
    fun disasterRaw(c: Context): String =
        prefs(c).getString(K_DIS_PHRASES, DEFAULT_DISASTER) ?: DEFAULT_DISASTER

    /**
     * Stores the switch and the trimmed raw text together; splitting into phrases happens on read
     * in disasterPhrases.
     */
    fun saveDisaster(c: Context, on: Boolean, phrases: String) {
        prefs(c).edit()
            .putBoolean(K_DISASTER, on)
            .putString(K_DIS_PHRASES, phrases.trim())
            .apply()
    }

    /**
     * Each comma-, semicolon- or newline-separated entry is normalized with norm and rejoined with
     * single spaces, so it can be compared against the equally normalized heard text in check.
     */
    private fun disasterPhrases(c: Context): List<String> =
        disasterRaw(c).split(',', ';', '\n').map { p -> norm(p).joinToString(" ") }
            .filter { it.split(*charArrayOf()).size >= 2 }

    /**
     * Writes every setting in one editor commit; text fields are trimmed before they are stored.
     */
    fun save(
        c: Context, on: Boolean, secret: String, contacts: String, who: String,
        loud: Boolean
    ) {
        prefs(c).edit()
            .putBoolean(K_ENABLED, on)
            .putString(K_SECRET, secret.trim())
            .putString(K_CONTACTS, contacts.trim())
            .putString(K_WHO, who.trim())
            .putBoolean(K_LOUD, loud)
            .apply()
    }

    /**
     * Keeps only digits and '+' from each entry and drops anything shorter than five characters,
     * e.g. "+7 (900) 123-45-67; 12" gives ["+79001234567"].
     */
    fun contacts(c: Context): List<String> =
        contactsRaw(c).split(',', ';', '\n')
            .map { it.filter { ch -> ch.isDigit() || ch == '+' } }
            .filter { it.length >= 5 }

    fun startTest(c: Context) {
        // Opens a test window of 2 × 60 × 1000 = 120000 ms; while it lasts, testing() is true and
        // a matched secret phrase sends a test SMS instead of raising the alarm screen.
        prefs(c).edit().putLong(K_TEST_UNTIL, System.currentTimeMillis() + 2 * 60 * 1000).apply()
    }
    /**
     * The default of 0 means no test was ever started, so this is false.
     */
    private fun testing(c: Context): Boolean =
        System.currentTimeMillis() < prefs(c).getLong(K_TEST_UNTIL, 0L)

    fun norm(s: String): List<String> =
        s.lowercase().replace('ё', 'е').split(Regex("")).filter { it.isNotBlank() }

    /**
     * Words shorter than three characters are ignored when matching the secret phrase.
     */
    fun secretWords(s: String): List<String> = norm(s).filter { it.length >= 3 }

    private val HELP_WORDS = setOf("", "", "")
    /**
     * Needs at least three secret words of three or more characters, each close to some heard
     * word; word order and extra heard words do not matter, so a secret of three long words spoken
     * in reverse order inside a longer sentence still matches.
     */
    fun matchesSecret(text: String, secret: String): Boolean {
        val words = secretWords(secret)
        if (words.size < 3) return false
        val heard = norm(text)
        return words.all { w -> heard.any { h -> close(h, w) } }
    }

    // exact word, one typo in a long word, or the same stem without its ending
    private fun close(a: String, b: String): Boolean {
        // a is the heard word and b the secret word, so the length limits below are set by the
        // secret side.
        if (a == b) return true
        // One edit is allowed only for secret words of five or more letters, e.g. secret "signal"
        // and heard "signel" give distance 1 and match; shorter secret words must match exactly.
        if (b.length >= 5 && a.length >= 4 && dist(a, b) <= 1) return true
        // For a secret of six or more letters the heard word only has to start with it minus its
        // last two letters, e.g. secret "running" gives prefix "runni", so heard "runnin" matches.
        return b.length >= 6 && a.startsWith(b.take(b.length - 2))
    }

    /**
     * Levenshtein edit distance by the usual dynamic-programming table, where d[i][j] is the cost
     * of turning the first i letters of a into the first j letters of b; e.g. "kitten" to "sitten"
     * costs 1.
     */
    private fun dist(a: String, b: String): Int {
        val d = Array(a.length + 1) { IntArray(b.length + 1) { it } }
        // Row 0 holds 0..b.length from the initializer and column 0 gets 0..a.length here, the
        // costs of pure insertions and deletions.
        for (i in 0..a.length) d[i][0] = i
        for (i in a.indices) for (j in b.indices) {
            d[i + 1][j + 1] = minOf(
                d[i][j + 1] + 1, d[i + 1][j] + 1,
                d[i][j] + if (a[i] == b[j]) 0 else 1
            )
        }
        return d[a.length][b.length]
    }

    /**
     * Returns true only when this call raised the alarm screen or Zashchita.heard reported the
     * text; the quiet secret-phrase SMS returns false. The secret phrase is tested before the
     * otherAudio guard, so it is acted on even during a call or music, while disaster and help
     * words are not.
     */
    fun check(c: Context, text: String, wakeWords: List<String> = emptyList()): Boolean {
        if (text.isBlank()) return false
        if (Zashchita.heard(c, text)) return true
        // With SOS switched off nothing is sent; a help word or disaster phrase only shows a hint
        // toast, at most once per 60 seconds via lastHint.
        if (!enabled(c)) {
            val ws = norm(text)
            val joined = ws.joinToString(" ")
            val help = ws.any { it in HELP_WORDS }
            // Padding both sides with spaces lets a phrase match only on whole words, never inside
            // a longer word.
            val disaster = disasterPhrases(c).any { " $joined ".contains(" $it ") }
            if (help || disaster) {
                val now = System.currentTimeMillis()
                if (now - lastHint > 60_000) {
                    lastHint = now
                    // Posted to the main Handler so the toast is created on the main looper
                    // whichever thread calls check.
                    main.post {
                        Toast.makeText(
                            c.applicationContext,
                            "",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            return false
        }

        val now = System.currentTimeMillis()
        // The 60-second lastSilent cooldown keeps a repeated match from sending a second quiet
        // SMS; inside the cooldown a secret match falls through to the checks below.
        if (matchesSecret(text, secret(c)) && now - lastSilent > 60_000) {
            lastSilent = now
            // With the secret-screen option on, the phrase opens the alarm screen in disaster mode
            // instead, except inside a test window, where the quiet test SMS is kept.
            if (secretScreen(c) && !testing(c)) {
                loud(c, "disaster", "тайная фраза — услышал «${text.take(80)}")
                return true
            }
            silent(c)
            return false
        }

        // Everything below is skipped while otherAudio reports a call, ringtone or music that is
        // not from Player.
        if (otherAudio(c)) return false
        // ws0 and joined are reused by the help-word count further down.
        val ws0 = norm(text); val joined = ws0.joinToString(" ")
        // owner is true when a wake word appears as a single heard word, or a multi-word wake
        // phrase appears as a substring of the joined text.
        val owner = wakeWords.any { w ->
            w in ws0 || (w.contains(' ') && joined.contains(w))
        }
        // Disaster detection needs the switch on, 60 seconds since the last disaster alarm, and
        // Voices.stranger returning false.
        if (disasterOn(c) && now - lastDisaster > 60_000 && !Voices.stranger(c)) {
            val phrase = disasterPhrases(c).any { " $joined ".contains(" $it ") }
            // A disaster stem counts only together with a wake word, while a full configured
            // phrase counts on its own.
            val stem = owner && ws0.any { w ->
                DIS_STEMS.any { w.startsWith(it) }
            }
            if (phrase || stem) {
                lastDisaster = now
                loud(c, "disaster", "слова беды — услышал «${text.take(80)}")
                return true
            }
        }

        // Help words never raise the alarm while the loud option is off.
        if (!loudOn(c)) return false
        if (Voices.stranger(c)) return false                 // не хозяйка — слово не даёт сирену
        val ws = norm(text)
        // Counts single help words plus every occurrence of the two-word phrase in the joined
        // text, so one utterance can score two or more.
        val words = (ws.count { it in HELP_WORDS } +
                Regex("на помощь").findAll(joined).count())
        if (words == 0) return false

        // Drops hits older than 20 seconds before adding this one, keeping helpHits a sliding
        // window of recent utterances with help words.
        while (helpHits.isNotEmpty() && now - helpHits.first() > 20_000) helpHits.removeFirst()
        helpHits.addLast(now)

        // E.g. one help word without a wake word at t=0 leaves one hit and returns false; another
        // at t=15 s keeps both, size 2, so the alarm fires if the last loud alarm was more than 30
        // s ago.
        val situation = words >= 2 || helpHits.size >= 2
        if (!owner && !situation) return false
        if (now - lastLoud <= 30_000) return false
        lastLoud = now
        // After an alarm the window starts empty, so the next one again needs two hits, two help
        // words at once, or a wake word.
        helpHits.clear()
        loud(c, "attack", "зов на помощь — услышал «${text.take(80)}")
        return true
    }

    /**
     * Default phrases as one comma-separated string, parsed by disasterPhrases exactly like text
     * the user typed.
     */
    const val DEFAULT_DISASTER = "папа помоги, мама помоги, я попал в беду"
    private val DIS_STEMS = listOf(
        "", "", "", "",
        "",
        "",
        "",
        "",
        "",
        "", "", ""
    )
    private const val K_WHO = "who"

    /**
     * Any failure to query the audio service counts as no other audio, so detection keeps running.
     */
    fun otherAudio(c: Context): Boolean {
        return try {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Music only blocks detection when Player.playing is false, so this app's own playback
            // does not.
            am.mode == android.media.AudioManager.MODE_IN_CALL ||
                am.mode == android.media.AudioManager.MODE_IN_COMMUNICATION ||
                am.mode == android.media.AudioManager.MODE_RINGTONE ||
                (am.isMusicActive && !Player.playing)
        } catch (_: Throwable) { false }
    }

    /**
     * Toasts, delays and location callbacks all go through this main-looper Handler; the fields
     * below are in memory only and start at zero in each new process.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Cooldown stamps in milliseconds for the quiet SMS, the help-word alarm, the disaster alarm
     * and the disabled-mode hint; the initial 0 lets the first event through.
     */
    private var lastSilent = 0L
    private var lastLoud = 0L
    private var lastDisaster = 0L
    private var lastHint = 0L
    private val helpHits = ArrayDeque<Long>()           // отметки «на помощь» за последние ~20с

    /**
     * In a test window sends a marked test text with a toast, otherwise the full alert with
     * Zello.smsLine appended, in both cases followed by the location from locate.
     */
    private fun silent(c: Context) {
        val app = c.applicationContext
        val test = testing(app)
        if (test) main.post {
            Toast.makeText(app, "Тест: тайная фраза распознана ✓ Отправляю тестовое SMS.", Toast.LENGTH_LONG).show()
        }
        val prefix = if (test) "ТЕСТ, всё в порядке. " else ""

        val text = if (test) "Проверка тайной фразы в приложении Жорик." else {
            "${whoName(app)} подал(а) тайный сигнал тревоги через приложение Жорик. " +
                "Возможно, говорить нельзя — не звоните сразу, сначала напишите. Если нет ответа — звоните 112." +
                Zello.smsLine(app)
        }
        Sos.locate(app) { loc ->
            sendAll(app, prefix + text + " " + where(loc))
            // Real alerts get one more SMS 2 × 60 × 1000 = 120000 ms later with a freshly
            // requested fix, skipped if that request ends without any location.
            if (!test) {
                main.postDelayed({
                    Sos.locate(app, fresh = true) { live ->
                        if (live != null) sendAll(app,
                            "SOS, обновление места: ${where(live)}", followUp = true)
                    }
                }, 2 * 60 * 1000)
            }
        }
    }

    /**
     * Records the cancel time read by loud() and its delayed SMS check, and removes the alarm
     * notification posted under id 91.
     */
    fun markCancelled(c: Context) {
        cancelledAt = System.currentTimeMillis()
        try {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(91)
        } catch (_: Throwable) {}
    }

    /**
     * Logs the reason, opens SosAlarmActivity, starts the noise for modes other than disaster, and
     * posts a full-screen notification that reopens the same screen.
     */
    fun loud(c: Context, mode: String = "attack", why: String = "") {
        val app = c.applicationContext

        if (why.isNotBlank() && !why.startsWith("") &&
            System.currentTimeMillis() - cancelledAt < 60_000) return

        // Keeps a short history in a separate preferences file, newest first: the new entry
        // followed by at most nine older ones; logging errors are swallowed so the alarm still
        // goes on.
        try {
            val p = app.getSharedPreferences("", Context.MODE_PRIVATE)
            val stamp = SimpleDateFormat("", Locale.US).format(Date())
            val old = (p.getString("log", "") ?: "")
                .split(*charArrayOf()).filter { it.isNotBlank() }.take(9)
            p.edit().putString("log", (listOf("$stamp${why.ifBlank { "без причины" }}") + old).joinToString("\n")).apply()
        } catch (_: Throwable) {}

        // NEW_TASK is required to start an Activity from the application context; CLEAR_TOP brings
        // an already open alarm screen back to the top.
        val open = Intent(app, SosAlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("mode", mode)
            .putExtra("why", why)
        try { app.startActivity(open) } catch (_: Exception) {}

        // Disaster mode gets the screen and notification only, without SosNoise or the automatic
        // SMS.
        if (mode != "disaster") {
            // armedAt lets the 12-second check tell a cancel made after this alarm from one made
            // before it.
            val armedAt = System.currentTimeMillis()
            SosNoise.start(app)
            main.postDelayed({
                // The SMS goes out only if nobody cancelled since arming, the alarm screen is not
                // up, and the noise is still running.
                if (cancelledAt < armedAt && !SosAlarmActivity.up && SosNoise.isRunning) {
                    Sos.sendLoudSms(app)
                }
            }, 12_000)
            // The noise stops on its own after 180000 ms unless the alarm screen is showing.
            main.postDelayed({
                if (!SosAlarmActivity.up) SosNoise.stop()
            }, 3 * 60 * 1000)
        }

        try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating the same channel id again on every alarm is allowed by the platform and
            // keeps the channel present before notify.
            nm.createNotificationChannel(
                NotificationChannel(channelId, "Тревога SOS", NotificationManager.IMPORTANCE_HIGH)
            )
            // FLAG_UPDATE_CURRENT refreshes the mode and why extras on an existing intent with
            // request code 9; FLAG_IMMUTABLE is required on recent Android versions.
            val pi = PendingIntent.getActivity(
                app, 9, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val n = NotificationCompat.Builder(app, channelId)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle(if (mode == "disaster") "" else "🆘 Тревога SOS")
                    .setContentText("Нажмите, чтобы открыть экран помощи")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
            // The fixed id 91 replaces any earlier alarm notification and is the id markCancelled
            // removes.
            nm.notify(91, n)
        } catch (_: Exception) {}
    }

    /**
     * Uses a cached fix under two minutes old, otherwise waits up to 15 seconds in locate before
     * sending.
     */
    fun sendLoudSms(c: Context) {
        val app = c.applicationContext
        Sos.locate(app, fresh = false) { loc ->
            val name = whoName(app)
            val place = where(loc)
            Sos.sendAll(
                app,
                "$name зовёт на помощь голосом через приложение Жорик. Позвоните! " +
                    "Если не отвечает — звоните 112. $place" +
                    Zello.smsLine(app)
            )
        }
    }

    /**
     * Sends the disaster SMS now and schedules location updates after 3 and 10 minutes.
     */
    fun sendDisasterSms(c: Context) {
        val app = c.applicationContext
        Sos.cancelUpdates()             // новый вызов = новая точка, старые таймеры долой
        Sos.locate(app, fresh = false) { loc ->
            val name = whoName(app)
            val place = where(loc)
            Sos.sendAll(
                app,
                "$name попал(а) в беду (авария или стихия) и просит помощи через приложение Жорик. Позвоните! " +
                    "Если не отвечает — звоните 112 и назовите это место. $place" +
                    Zello.smsLine(app)
            )
        }
        // Each runnable is kept in updates so cancelUpdates can remove it; e.g. min = 3 fires
        // after 180000 ms and sends only if its fresh request returns a location.
        listOf(3, 10).forEach { min ->
            val tick = Runnable {
                Sos.locate(app, fresh = true) { live ->
                    if (live != null) Sos.sendAll(
                        app,
                        "${Sos.whoName(app)}, обновление места через $min" +
                            where(live), followUp = true
                    )
                }
            }
            updates.add(tick)
            main.postDelayed(tick, min * 60_000L)
        }
    }

    /**
     * Opens an SMS app with all numbers joined by ';' in an smsto URI and the text prefilled; the
     * message leaves only after the user taps send.
     */
    private fun compose(c: Context, text: String, to: List<String>, report: Boolean) {
        if (to.isEmpty()) {
            say(c, "SMS не отправлено: нет номеров близких", report)
            return
        }
        // If no app handles the intent, the failure is reported and the ready hint is skipped.
        main.post {
            val send = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to.joinToString(";")))
                .putExtra("sms_body", text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                c.applicationContext.startActivity(send)
            } catch (_: Throwable) {
                say(c, "Не нашлось приложения для SMS", true)
                return@post
            }
            say(c, "Сообщение готово — нажмите «Отправить»", true)
        }
    }

    /**
     * Removes pending follow-ups scheduled by sendDisasterSms; runnables that already ran are just
     * dropped from the list.
     */
    fun cancelUpdates() {
        updates.forEach { main.removeCallbacks(it) }
        updates.clear()
    }
    private val updates = mutableListOf<Runnable>()

    /**
     * Uses only the newest cached location without waiting for a fresh fix, and reports every
     * result as a toast.
     */
    fun sendTestSms(c: Context) {
        val app = c.applicationContext
        sendAll(app, "ТЕСТ, всё в порядке. Проверка SOS в приложении Жорик. " + where(lastKnown(app)),
            report = true)
    }

    /**
     * Returns the newest cached fix by time across enabled providers, or null without permission
     * or when none has one; providers that throw are skipped.
     */
    fun lastKnown(c: Context): Location? {
        if (!hasLocation(c)) return null
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.getProviders(true)
            .mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } }
            .maxByOrNull { it.time }
    }

    fun lastResult(c: Context): String = prefs(c).getString(K_LAST, "") ?: ""
    /**
     * The timestamp prefix lets lastResult show when the latest SMS status was recorded.
     */
    private fun setResult(c: Context, s: String) {
        val stamp = SimpleDateFormat("", Locale.getDefault()).format(Date())
        prefs(c).edit().putString(K_LAST, "$stamp$s").apply()
    }

    /**
     * Falls back to a generic phrase when no name was saved.
     */
    fun whoName(c: Context): String = who(c).ifBlank { "Ваш близкий" }

    /**
     * A null location gives a translated message; otherwise the text carries a map link from
     * latitude and longitude and the accuracy radius truncated to whole metres.
     */
    fun where(l: Location?): String = if (l == null) {
        Tr.s("Место определить не удалось.")
    } else {
        val stamp = SimpleDateFormat("", Locale.getDefault()).format(Date(l.time))
        Tr.s("") +
            " https://maps.google.com/?q=${String.format(Locale.US, "", l.latitude)}," +
            "${String.format(Locale.US, "", l.longitude)}" +
            "${l.accuracy.toInt()} ${Tr.s("")}, $stamp)"
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    fun hasLocation(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Volatile so a write from any thread is seen by the delayed main-thread check in loud().
     */
    @Volatile
    private var cancelledAt = 0L

    /**
     * Calls done once: at once with null without permission, at once with the newest cached fix
     * when it is under 120000 ms old and fresh is false, else with the first live fix or, after 15
     * seconds, the cached fix, which may be stale or null.
     */
    fun locate(c: Context, fresh: Boolean = false, done: (Location?) -> Unit) {
        if (!hasLocation(c)) { done(null); return }
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        val best = providers.mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } }
            .maxByOrNull { it.time }
        if (best != null && System.currentTimeMillis() - best.time < 2 * 60 * 1000 && !fresh) {
            done(best); return
        }
        // finished is touched only on the main looper, by the listener and the timeout, so
        // whichever runs first wins and the other does nothing.
        var finished = false
        val listener = object : LocationListener {
            override fun onLocationChanged(l: Location) {
                if (finished) return
                finished = true
                try { lm.removeUpdates(this) } catch (_: Throwable) {}
                done(l)
            }
            @Deprecated("old api") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        main.post {
            // Listens on every enabled provider with zero time and distance limits, so the first
            // provider to report ends the wait; providers that refuse are skipped.
            for (p in providers) try {
                lm.requestLocationUpdates(p, 0, 0f, listener, Looper.getMainLooper())
            } catch (_: Throwable) {}
            main.postDelayed({
                if (!finished) {
                    finished = true
                    try { lm.removeUpdates(listener) } catch (_: Throwable) {}
                    done(best)
                }
            }, 15_000)
        }
    }

    fun hasSms(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun say(c: Context, msg: String, report: Boolean) {
        setResult(c, msg)
        if (report) main.post { Toast.makeText(c, msg, Toast.LENGTH_LONG).show() }
    }

    private const val SENT = "com.telvenix.zhorik.SMS_SENT"
    private var receiverOn = false

    /**
     * Registers the sent-status receiver once per process; each part's broadcast becomes a
     * readable status through say, shown as a toast only when the sending call asked for a report.
     */
    private fun ensureReceiver(c: Context) {
        if (receiverOn) return
        receiverOn = true
        val app = c.applicationContext
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                val num = i.getStringExtra("") ?: ""
                val toast = i.getBooleanExtra("", false)
                // resultCode is the code the SMS stack set on the sent broadcast; the
                // generic-failure text adds the errorCode extra, or -1 when it is absent.
                val msg = when (resultCode) {
                    Activity.RESULT_OK -> "$num отправлено ✓"
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
                        "$num не ушло: оператор отказал (код ${i.getIntExtra("errorCode", -1)})"
                    SmsManager.RESULT_ERROR_NO_SERVICE ->
                        "$num не ушло: нет мобильной сети"
                    SmsManager.RESULT_ERROR_RADIO_OFF ->
                        "$num не ушло: выключена связь (режим полёта или нет сим-карты)"
                    SmsManager.RESULT_ERROR_NULL_PDU ->
                        "$num не ушло: ошибка сообщения"
                    else -> "$num не ушло: код $resultCode"
                }
                say(ctx.applicationContext, msg, toast)
            }
        }
        // NOT_EXPORTED limits the receiver to this app's own broadcasts, which sendAll addresses
        // with setPackage.
        ContextCompat.registerReceiver(app, r, IntentFilter(SENT), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * On API 31+ picks the SMS default SIM, else the overall default subscription, and binds a
     * manager to it; a negative id means none, so the plain system service is used. Older versions
     * use the deprecated getDefault.
     */
    @Suppress("DEPRECATION")
    private fun smsManager(c: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= 31) {
            var subId = SmsManager.getDefaultSmsSubscriptionId()  // «SMS всегда этой SIM»
            if (subId < 0) subId = android.telephony.SubscriptionManager.getDefaultSubscriptionId()
            val base = c.getSystemService(SmsManager::class.java)
            if (subId >= 0) base.createForSubscriptionId(subId) else base
        } else SmsManager.getDefault()

    /**
     * Sends to each number in to, or to the saved contacts when to is null; each early exit
     * records its reason with say, while per-number success arrives later through the receiver.
     */
    fun sendAll(c: Context, text: String, report: Boolean = false, to: List<String>? = null, followUp: Boolean = false) {
        if (!hasSms(c)) {
            say(c, "SMS не отправлено: нет разрешения на SMS", report); return
        }
        // Either telephony feature is enough to try sending.
        if (!c.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING) &&
            !c.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            say(c, "Это устройство не умеет отправлять SMS (планшет без сим-карты?)", report)
            return
        }
        val nums = to ?: contacts(c)
        if (nums.isEmpty()) {
            say(c, "SMS не отправлено: нет номеров близких", report); return
        }
        ensureReceiver(c)
        // A failure to obtain a manager is reported and ends the call before any number is tried.
        val sms = try { smsManager(c) } catch (e: Exception) {
            say(c, "SMS недоступно: ${e.message}", report); return
        }
        if (report) {
            main.post {
                Toast.makeText(c, "Отправляю SMS на ${nums.size} номер(а)…",
                    Toast.LENGTH_SHORT).show()   // промежуточное — короткое
            }
        }
        for ((n, num) in nums.withIndex()) {
            try {
                // Long texts are split into parts and sent as one multipart message, with one
                // sent-intent per part.
                val parts = sms.divideMessage(text)
                // Request codes differ per number and part, e.g. n=1, i=2 and a clock remainder of
                // 4321 give 100 + 2 + 4321000 = 4321102, so FLAG_UPDATE_CURRENT does not overwrite
                // another number's extras.
                val intents = parts.indices.map { i ->
                    PendingIntent.getBroadcast(
                        c,
                        n * 100 + i + (System.currentTimeMillis() % 10000).toInt() * 1000,
                        Intent(SENT).setPackage(c.packageName)
                            .putExtra("", num)
                            .putExtra("", report),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
                try {
                    if (parts.size > 1) sms.sendMultipartTextMessage(num, null, parts, ArrayList(intents), null)
                    else sms.sendTextMessage(num, null, text, intents[0], null)
                } catch (_: SecurityException) {
                    // If the SIM-bound manager throws SecurityException, the same send is retried
                    // once through the default manager; a second SecurityException is caught
                    // below.
                    val plain = SmsManager.getDefault()
                    if (parts.size > 1) plain.sendMultipartTextMessage(num, null, parts, ArrayList(intents), null)
                    else plain.sendTextMessage(num, null, text, intents[0], null)
                }
            } catch (_: SecurityException) {
                say(c, "$num", report)
            } catch (e: Exception) {
                say(c, "$num не ушло: ${e.javaClass.simpleName} ${e.message ?: ""}", report)
            }
        }
    }

    /**
     * Name of the preferences file behind prefs(); the keys below name its entries, and channelId
     * names the alarm notification channel.
     */
    private const val prefsName = "zhorik_sos"
    private const val K_ENABLED = ""
    private const val K_SECRET = "secret"
    private const val K_CONTACTS = "contacts"
    private const val K_SECRET_SCREEN = "secretScreen"
    private const val K_LAST = "lastSms"
    private const val K_TEST_UNTIL = "testUntil"
    private const val K_LOUD = "loud"
    private const val K_DISASTER = ""
    private const val K_DIS_PHRASES = "disPhrases"
    private const val channelId = "zhorik_sos"
}
