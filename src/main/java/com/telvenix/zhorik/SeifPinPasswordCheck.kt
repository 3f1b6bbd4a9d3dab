/*
 * Confirms a repeated password, then on a worker thread encrypts an export and POSTs it to a pin
 * endpoint, handing the parsed JSON reply back to the UI thread. The endpoint comes from the pin
 * preference, with a built-in default when it is unset. showPinResult turns the reply into either
 * an error toast or a dialog with the returned cid, which is also stored as lastCid.
 */
package com.telvenix.zhorik

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class SeifPinPasswordCheck(val pw: String, val activity: SeifActivity) : (String) -> Unit {
    override fun invoke(pw2: String) {
        if (pw2 != pw) {
            Toast.makeText(activity, "Пароли не совпали.", Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(activity, "Отправляю зашифрованную копию в IPFS…", Toast.LENGTH_SHORT).show()
        // Network work must stay off the main thread; every UI call afterwards goes through
        // runOnUiThread.
        Thread {
            // Any exception in this block, including a reply that is not valid JSON, becomes a
            // failure Result and ends in the no-connection toast.
            val result = runCatching {
                val bytes = Seif.exportBytes(activity, pw.toCharArray())
                // Адрес закрепки — настройка pin в prefs "seif", по умолчанию backup.example.
                val pin = activity.getSharedPreferences("seif", Context.MODE_PRIVATE).getString("pin", null)
                val conn = URL(pin ?: "https://backup.example/api/seif-pin").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 20000
                conn.readTimeout = 60000
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/octet-stream")
                conn.outputStream.use { it.write(bytes) }
                // A non-200 reply is still read, from the error stream, so the server's JSON error
                // body can be shown; disconnect runs even if reading fails.
                val text = try {
                    (if (conn.responseCode == 200) conn.inputStream else conn.errorStream)
                        .bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                JSONObject(text)
            }
            activity.runOnUiThread { showPinResult(result, activity) }
        }.start()
    }

    private fun showPinResult(result: Result<JSONObject>, activity: SeifActivity) {
        result.onSuccess { j ->
            val err = j.optString("error")
            if (err.isNotEmpty()) {
                // The codes off and key both mean pinning is not set up on the server; any other
                // non-empty error shows the server's why text.
                val msg = if (err == "off" || err == "key")
                    "Децентрализованная копия ещё не подключена (нужен ключ Pinata в настройках сайта)."
                else "Не получилось: " + j.optString("why")
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            } else {
                // An empty error counts as success; a missing cid reads as an empty string and is
                // stored as is.
                val cid = j.optString("cid")
                activity.getSharedPreferences("seif", Context.MODE_PRIVATE)
                    .edit().putString("lastCid", cid).apply()
                AlertDialog.Builder(activity)
                    .setTitle("✅ Копия в IPFS")
                    .setMessage(
                        "Твой «код сейфа» (сохрани его и пароль отдельно):\n\n" + cid +
                            "\n\nПо этому коду сейф можно восстановить на любом телефоне — даже если мой сайт исчезнет. " +
                            "Код можно переслать близким."
                    )
                    .setPositiveButton("📋 Скопировать код") { _, _ -> activity.copy(cid) }
                    .setNegativeButton("Закрыть", null)
                    .show()
                activity.showList() // обновить экран
            }
        }
        result.onFailure { Toast.makeText(activity, "Нет связи. Попробуйте ещё раз.", Toast.LENGTH_LONG).show() }
    }
}
