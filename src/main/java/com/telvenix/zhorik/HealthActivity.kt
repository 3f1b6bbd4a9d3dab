/*
 * Shows today's step total, the newest heart-rate value and the newest blood-pressure reading from
 * the past seven days, all read from Health Connect, on a screen built in code. load() is the one
 * entry point. onCreate, the permission-result callback and the refresh button all call it. It
 * checks that the SDK is available, then checks the granted permissions, and only then reads on
 * the IO dispatcher and writes the text back on the main thread. The single button is rebound in
 * each branch, so its label and action follow the last state load() reached. All coroutines run in
 * a MainScope that onDestroy cancels.
 */
package com.telvenix.zhorik

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class HealthActivity : AppCompatActivity() {
    private lateinit var out: TextView
    private lateinit var btn: Button
    /**
     * MainScope dispatches on the main thread, so view updates after each withContext happen
     * there. Cancelling it in onDestroy stops pending reads from touching the views of a finished
     * activity.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * load() needs every one of these three read permissions. If any is missing, it shows the
     * request prompt instead of reading.
     */
    private val perms = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(BloodPressureRecord::class),
    )
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. The callback ignores the returned set, because load() queries
     * the granted permissions again itself.
     */
    private val ask: ActivityResultLauncher<Set<String>> = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 60, 40, 40)
            setBackgroundColor(Color.parseColor("#14121c"))
        }
        box.addView(TextView(this).apply {
            text = "⌚ Часы и здоровье"; textSize = 26f
            setTextColor(Color.parseColor("#e8c46a")); gravity = Gravity.CENTER
        })
        out = TextView(this).apply {
            textSize = 20f; setTextColor(Color.parseColor("#f2ece0"))
            setPadding(0, 30, 0, 30)
        }.also { box.addView(it) }
        btn = Button(this).apply {
            text = "Разрешить чтение"; setOnClickListener { ask.launch(perms) }
        }.also { box.addView(it) }
        setContentView(ScrollView(this).apply { addView(box) })
        // Runs the check at once, so the initial button label and click handler are replaced as
        // soon as the state is known.
        load()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        // Without the SDK no client can be created. The button then opens the store listing, and
        // runCatching swallows the failure when no app handles that link.
        if (HealthConnectClient.getSdkStatus(this) != HealthConnectClient.SDK_AVAILABLE) {
            out.text = "На телефоне нет Health Connect. Установи его из Google Play, потом вернись сюда."
            btn.text = "Открыть Google Play"
            btn.setOnClickListener {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))) }
            }
            return
        }
        val client = HealthConnectClient.getOrCreate(this)
        scope.launch {
            val granted = withContext(Dispatchers.IO) {
                // A failed permission query counts as nothing granted, so the user sees the
                // permission prompt instead of a crash.
                runCatching { client.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())
            }
            if (!granted.containsAll(perms)) {
                out.text = "Нужно разрешение читать шаги, пульс и давление. Данные остаются на телефоне."
                btn.text = "Разрешить чтение"
                btn.setOnClickListener { ask.launch(perms) }
                return@launch
            }
            btn.text = "Обновить"; btn.setOnClickListener { load() }
            val txt = withContext(Dispatchers.IO) {
                // Any exception from read becomes a message showing its text, or its class name
                // when the text is null.
                runCatching { read(client) }.getOrElse { "Не удалось прочитать: ${it.message ?: it.javaClass.simpleName}" }
            }
            out.text = txt
        }
    }

    private suspend fun read(client: HealthConnectClient): String {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // Today starts at local midnight in the system zone, so at 09:30 the step window spans 9.5
        // hours.
        val startToday = LocalDate.now().atStartOfDay(zone).toInstant()
        val today = TimeRangeFilter.between(startToday, now)
        // 7 × 24 × 3600 = 604800 seconds, which gives a rolling seven-day window rather than a
        // calendar week.
        val week = TimeRangeFilter.between(now.minusSeconds(7 * 24 * 3600), now)

        // The aggregate has no value when there is no step data in the window, and that case is
        // shown as 0.
        val steps = client.aggregate(
            AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), today)
        )[StepsRecord.COUNT_TOTAL] ?: 0L

        // Descending order puts the newest record first. Only that record is used, and its pulse
        // is the last entry of its sample list.
        val hr = client.readRecords(ReadRecordsRequest(HeartRateRecord::class, week, ascendingOrder = false, pageSize = 20))
            .records.firstOrNull()?.samples?.lastOrNull()?.beatsPerMinute
        val bp = client.readRecords(ReadRecordsRequest(BloodPressureRecord::class, week, ascendingOrder = false, pageSize = 1))
            .records.firstOrNull()

        val sb = StringBuilder()
        sb.append("Шаги сегодня: ").append(steps).append("\n\n")
        sb.append("Пульс: ").append(if (hr != null) "$hr уд/мин" else "нет данных за неделю").append("\n\n")
        // toInt truncates toward zero, so 119.8 mmHg is shown as 119.
        sb.append("Давление: ").append(
            if (bp != null) "${bp.systolic.inMillimetersOfMercury.toInt()}/${bp.diastolic.inMillimetersOfMercury.toInt()}"
            else "нет данных за неделю"
        )
        // The hint is added only when both pulse and pressure are missing. A step count of 0 alone
        // does not trigger it.
        if (hr == null && bp == null) {
            sb.append("\n\nЕсли пусто: открой WearPro и включи выгрузку в Health Connect.")
        }
        sb.append("\n\nЭто справка, не диагноз. При плохом самочувствии звони врачу или 112.")
        return sb.toString()
    }
}
