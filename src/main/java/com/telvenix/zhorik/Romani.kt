package com.telvenix.zhorik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Команды «Цыганское радио» (канал в Zello) и «цыганский канал» / «Вселенная цыган» (страницы сайта):
 * слышу → выполняю → говорю, что сделал.
 */
object Romani {

  /** Страница цыганского канала. */
  const val CHANNEL_URL = "https://site.example/radio-roma/#kanal"

  /** Страница «Вселенная цыган». */
  const val UNIVERSE_URL = "https://site.example/cygane/"

  /** Название канала в Zello; копируется в буфер обмена для поиска каналов. */
  const val RADIO_CHANNEL = "Цыганское радио"

  /**
   * Both patterns are anchored and case-sensitive, so only the whole lowercase phrase matches.
   */
  private val radioRx = Regex(
    """^(?:пожалуйста )?(?:(?:включи|открой|запусти|поставь|давай)\s+)?""" +
    """(?:цыганское|цыганскую|цыганская|ромское|романо)\s+(?:радио|рацию|эфир|волну)""" +
    """(?:\s+пожалуйста)?$""")

  // Просьбы открыть цыганский канал или «Вселенную цыган»: «вселенн…» ведёт на UNIVERSE_URL, остальное — на CHANNEL_URL.
  private val channelRx = Regex(
    """^(?:пожалуйста )?(?:(?:включи|открой|покажи|запусти|давай)\s+)?""" +
    """(?:цыганский канал|цыганское видео|цыганские видео|""" +
    """вселенную цыган|вселенная цыган|цыганскую вселенную)(?:\s+пожалуйста)?$""")

  /** Распознаёт команду радио или канала. */
  fun isCommand(t: String): Boolean =
    radioRx.matches(t.trim()) || channelRx.matches(t.trim())

  /**
   * Выполняет команду и возвращает ответ для пользователя.
   *
   * Канал и вселенная открываются по ссылке. Для радио: если Zello нет — открываем его установку;
   * иначе кладём название канала в буфер обмена и запускаем Zello.
   */
  fun handle(ctx: Context, t: String): String {
    val c = ctx.applicationContext
    // The channel check comes first. Any other text is handled as a radio command without testing
    // radioRx, so callers should pass only text accepted by isCommand.
    if (channelRx.matches(t.trim())) {
      // All three universe phrasings contain "вселенн", so each one goes to UNIVERSE_URL.
      val vselennaya = t.contains("вселенн")
      val target = if (vselennaya) UNIVERSE_URL else CHANNEL_URL
      return if (open(c, target))
        "Открываю ${if (target == UNIVERSE_URL) "Вселенную цыган." else "Цыганский канал."}"
      else "Не получилось открыть страницу."
    }

    if (!Zello.installed(c)) {
      Zello.install(c)
      return "Цыганское радио звучит через рацию Zello, а её на телефоне нет. Открываю установку — это бесплатно."
    }

    // A clipboard failure is ignored, so Zello still opens, just without the channel name copied.
    runCatching {
      val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("Zello", RADIO_CHANNEL))
    }
    val pm = c.packageManager
    val intent = pm.getLaunchIntentForPackage("com.loudtalks")
      ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A missing launch intent and a failed start both end in the failure reply.
    if (intent != null && runCatching { c.startActivity(intent) }.isSuccess)
      return "Открываю Цыганское радио в Zello. Название канала «$RADIO_CHANNEL» я скопировал — вставьте его в поиск каналов и нажмите «Подписаться»."
    return "Не получилось открыть Zello."
  }

  /**
   * Returns false instead of throwing when no app can open the link.
   */
  private fun open(c: Context, url: String): Boolean =
    runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
}
