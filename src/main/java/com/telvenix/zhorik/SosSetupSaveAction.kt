/*
 * Validates and stores the SOS setup form when invoked as a plain function, then may prompt for
 * follow-up system settings before closing the activity. Nothing is saved unless both checks pass;
 * after saving, at most one follow-up dialog appears, the battery one first, and the activity
 * finishes from that dialog's button or directly when no dialog is needed.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Сохранение настроек в SosSetupActivity: проверка тайной фразы (минимум 3 слова)
 * и контактов, сохранение, затем проверка исключения из оптимизации батареи
 * и включённого прослушивания голоса.
 */
internal class SosSetupSaveAction(
    private val secret: EditText,
    private val sosOn: CheckBox,
    private val activity: SosSetupActivity,
    private val contacts: EditText,
    private val who: EditText,
    private val loud: CheckBox,
    private val secretScreen: CheckBox,
    private val zelloChannel: EditText,
    private val zelloLink: EditText,
    private val zelloSms: CheckBox,
    private val disaster: CheckBox,
    private val disasterPhone: EditText,
    private val dangerOn: CheckBox,
    private val dangerCancel: EditText
) : () -> Unit {
    override fun invoke() {
        val sw = secret.text.toString()
        // A blank phrase passes; only a non-empty phrase with fewer than three words from
        // Sos.secretWords is rejected, so a two-word phrase shows the dialog and returns without
        // saving anything.
        if (sosOn.isChecked && sw.isNotBlank() &&
            Sos.secretWords(sw).size < 3) {
            AlertDialog.Builder(activity)
                .setMessage("В тайной фразе нужно минимум 3 слова (от трёх букв), " +
                    "иначе возможны случайные срабатывания.")
                .setPositiveButton("Понятно", null).show(); return
        }
        // Passes if contacts are already stored or the field has text, so an empty field is
        // accepted when earlier numbers exist.
        if (sosOn.isChecked && Sos.contacts(activity).isEmpty() &&
            contacts.text.isBlank()) {
            Toast.makeText(activity, "Добавьте хотя бы один номер близкого",
                Toast.LENGTH_LONG).show(); return
        }
        // Every section is saved whether or not SOS is on; only the checks before and after depend
        // on sosOn.
        Sos.save(activity, sosOn.isChecked, sw,
            contacts.text.toString(), who.text.toString(), loud.isChecked)
        Sos.setSecretScreen(activity, secretScreen.isChecked)
        Zello.save(activity, zelloChannel.text.toString(), zelloLink.text.toString(), zelloSms.isChecked)
        Sos.saveDisaster(activity, disaster.isChecked, disasterPhone.text.toString())
        Danger.save(activity, dangerOn.isChecked, dangerCancel.text.toString())
        Toast.makeText(activity, "Сохранено", Toast.LENGTH_SHORT).show()
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (sosOn.isChecked && !pm.isIgnoringBatteryOptimizations(activity.packageName)) {
            AlertDialog.Builder(activity)
                .setMessage("Чтобы ${Prefs(activity).name} слышал SOS при выключенном " +
                    "экране, телефон не должен ограничивать его батарею. " +
                    "Сейчас появится вопрос: нажмите «Разрешить».")
                .setPositiveButton("Хорошо") {
                    // Tries the per-package request screen first and falls back to the general
                    // battery settings list; if both fail, the error is swallowed and the activity
                    // still finishes.
                    _, _ -> try { activity.startActivity(
                        Intent(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${activity.packageName}"))) }
                    catch (_: Exception) { try { activity.startActivity(
                        Intent(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                    catch (_: Exception) {} }
                    activity.finish()
                }.show()
            // Returning here skips the voice-listening reminder, so a user with both issues sees
            // only the battery prompt on this save.
            return
        }
        if (sosOn.isChecked && !ChatStore.listening) {
            AlertDialog.Builder(activity)
                .setMessage("Чтобы ${Prefs(activity).name} слышал тайную фразу и SOS, " +
                    "включите на главном экране «Вызов голосом».")
                .setPositiveButton("Хорошо") {
                    _, _ ->
                    activity.finish()
                }.show()
            return
        }
        activity.finish()
    }
}
