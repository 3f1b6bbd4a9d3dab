package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog

/**
 * ⟳ Обновление — ручная проверка обновления через [Updater.check]. Найденное обновление выводим
 * диалогом с кнопкой «Установить», иначе — просто итог проверки.
 */
internal val CheckUpdateTile: (Activity) -> Unit = { a ->
  Rail.say(a, "Проверяю обновление…")
  Updater.check(a, true) { msg ->
    val d = AlertDialog.Builder(a)
      .setTitle("⟳ Обновление")
      .setMessage("$msg\n\nСейчас у вас сборка ${Updater.current()}.\n\n" +
        "После обновления виджет часиков надо убрать с экрана и поставить заново — тогда появится новый вид.")
    // The install button is offered only when readyToInstall says so; otherwise the dialog just
    // reports the check result.
    if (Updater.readyToInstall(a)) {
      d.setPositiveButton("⬇ Установить сейчас") { _, _ -> Updater.install(a) }
       .setNegativeButton("Позже", null)
    } else {
      d.setPositiveButton("Понятно", null)
    }
    // The dialog is built and shown inside the check callback, after the result message arrives.
    d.show()
  }
}
