package com.telvenix.zhorik

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {

    companion object

    private var unlocked = false

    private var docsOnly = false        // запуск в режиме «только документы»

    // set when the user is sent to the airplane-mode settings
    var leavingForWork = false

    private val unlock = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            afterCredential()
        } else {
            // A cancelled or failed credential closes the activity instead of showing vault
            // content.
            finish()
        }
    }

    /** Поворачивает фото на 90° и сохраняет его заново (JPEG). */
    private fun rotateImage(entryId: String, imgId: String) {
        val bytes = Seif.getImage(this, imgId)
        runCatching {
            // A `return` inside this inline `runCatching` leaves `rotateImage` itself. So a
            // missing image or an undecodable one skips `showEntry`. Exceptions from the later
            // steps are swallowed, and the entry is still shown.
            if (bytes == null) return
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            val m = Matrix().apply { postRotate(90f) }
            // With a 90° turn, width and height swap. `true` applies filtering while resampling.
            // The result is always re-encoded as JPEG at quality 90, whatever the source format
            // was.
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            val out = ByteArrayOutputStream()
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out)
            Seif.replaceImage(this, imgId, out.toByteArray())
        }
        showEntry(entryId)
    }

    /** Спрашивает подтверждение и убирает фото из записи. */
    private fun removeImage(entryId: String, imgId: String) {
        AlertDialog.Builder(this)
            .setTitle("Убрать это фото?")
            .setPositiveButton("Убрать") { _, _ ->
                val entry = find(entryId) ?: return@setPositiveButton
                val imgs = entry.optJSONArray("imgs") ?: JSONArray()
                val kept = JSONArray()
                for (i in 0 until imgs.length()) {
                    // This drops every occurrence of `imgId`. An entry without "imgs" gets an
                    // empty array written back.
                    if (imgs.getString(i) != imgId) kept.put(imgs.getString(i))
                }
                entry.put("imgs", kept)
                Seif.update(this, entryId, entry)
                // The entry stops referencing the image before the image data itself is removed.
                Seif.deleteImage(this, imgId)
                showEntry(entryId)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // leave decoy mode
        Seif.setDecoy(false)
        // защита от скриншотов и записи экрана — внешнему миру нечего видеть
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // docs-only режим: тот же экран, но свой заголовок
        docsOnly = intent?.getBooleanExtra("docs_only", false) == true
        title = if (docsOnly) "Amice Care Tabularium" else "Amice Care Arca"

        // Depth gate 1: the phone itself must be protected (PIN/pattern/biometric).
        // Без этого полный сейф не открывается — и мы ведём пользователя ставить блокировку.
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // With no device lock, docs-only mode opens straight to the list and never asks for a
        // credential. The full vault only shows the lock-setup screen.
        if (!km.isDeviceSecure) {
            if (docsOnly) {   // docs-only режим открывается и без замка
                unlocked = true
                showList()
            } else showNoLock()
            return
        }

        // Доступ к полному сейфу — только после активации кода.
        // docs-only режим бесплатен всегда.
        if (!docsOnly && !SeifUnlock.isActive(this)) {
            showPaywall()
            return
        }
        // docs-only — только вход по блокировке телефона, без режима самолёта;
        // полный сейф идёт через проверку строгого режима.
        if (docsOnly) startCredential() else gateOffline()
    }

    /** Экран покупки полного сейфа + ввод кода доступа вида SEIF-XXXX-XXXX-XXXX. */
    private fun showPaywall() {
        val box = col()
        box.addView(h1("🔐 Amice Care Arca"))
        box.addView(p("Сейф с семью печатями: пароли, ключи и копии документов под замком вашего телефона. " +
            "Оплата один раз — 9,99 € (или 9,99 \$), без подписки."))
        box.addView(btn("💳 Купить доступ — 9,99 €") {
            runCatching {
                startActivity(android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://vault-shop.example/safe/")
                ))
            }
        })
        box.addView(space(12))
        box.addView(p("После оплаты вам придёт код доступа вида SEIF-XXXX-XXXX-XXXX. Введите его здесь:"))
        val code = ed("SEIF-XXXX-XXXX-XXXX").apply {
            setSingleLine()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        box.addView(code)
        box.addView(btn("🔓 Открыть сейф") {
            if (SeifUnlock.activate(this, code.text.toString())) {
                Toast.makeText(this, "Код принят. Спасибо!", Toast.LENGTH_SHORT).show()
                // `recreate` runs `onCreate` again. The activation check then passes, and the flow
                // continues to the offline gate.
                recreate()
            } else {
                Toast.makeText(this, "Код не подходит. Проверьте, нет ли опечатки.", Toast.LENGTH_LONG).show()
            }
        })
        setContentView(scroll(box))
    }

    /** Ищет запись по id среди сохранённых. */
    private fun find(id: String): JSONObject? {
        val all = Seif.load(this)
        for (i in 0 until all.length()) {
            // The first entry whose "id" matches is returned. With no match the result is null.
            if (all.getJSONObject(i).optString("id") == id) return all.getJSONObject(i)
        }
        return null
    }

    private fun showNoLock() {
        val box = col()
        box.addView(h1("🔐 Amice Care Arca"))
        box.addView(p("Чтобы сейф был надёжным, на телефоне должна стоять блокировка — ПИН, узор или отпечаток. " +
            "Поставьте её в настройках телефона и вернитесь: тогда сейф будет открываться только вам."))
        box.addView(btn("⚙ Открыть настройки блокировки") {
            runCatching { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
        })
        setContentView(scroll(box))
    }

    /** Есть ли сейчас сетевое подключение (Wi-Fi/сотовая/и т.п.). */
    private fun online(): Boolean {
        return runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // `return false` here exits `online()` directly, not just the lambda. Any exception
            // also yields false.
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(false)
    }

    /** Включён ли флаг «Запретить вход без связи» (строгий, максимальный режим). */
    private fun offlineOnly(): Boolean =
        getSharedPreferences("seif", MODE_PRIVATE).getBoolean("offline", false)

    /** Режим строгий + сейчас есть сеть → заблокировать, просить в самолёт. Иначе — обычный вход. */
    private fun gateOffline() {
        // The strict flag blocks entry only while a network with internet capability is visible.
        // When offline, or with the flag off, the normal credential prompt follows.
        if (offlineOnly() && online()) showOfflineGate() else startCredential()
    }

    /** Системный запрос ПИН/узора/биометрии. */
    private fun startCredential() {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // null — блокировка экрана не задана; тогда вход продолжается сразу
        val intent = km.createConfirmDeviceCredentialIntent("Amice Care Arca", "Подтвердите, что это вы")
        // A null intent means no screen lock is set, so the vault opens without asking.
        if (intent != null) unlock.launch(intent) else afterCredential()
    }

    private var awaitingOffline = false
    /** Строгий режим «Запретить вход без связи»: сеть видна → заблокировать вход. */
    private fun showOfflineGate() {
        awaitingOffline = true
        AlertDialog.Builder(this)
            .setTitle("🛩 Сначала отключите интернет")
            .setMessage(
                "Чтобы войти в сейф, включите режим «в самолёте». Пока вы в сейфе без сети, " +
                "пароль невозможно украсть и открыть сейф в другом месте.\n\n" +
                "Android не разрешает приложению само выключать интернет — поэтому сейф просто " +
                "не открывается, пока сеть включена."
            )
            .setPositiveButton("Открыть режим «в самолёте»") { _, _ ->
                leavingForWork = true
                // If the settings screen cannot be opened, the error is ignored and the dialog is
                // already gone. The user is left on an empty screen.
                runCatching { startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)) }
            }
            .setNeutralButton("Проверить снова") { _, _ -> awaitingOffline = false; gateOffline() }
            .setNegativeButton("Отмена") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

}
