/*
 * Gets a forecast from Open-Meteo for a pinned city or for the phone's position, and keeps the raw
 * JSON reply, the place name and the save time in SharedPreferences. fetch finds coordinates
 * through where, sends one combined request and stores the reply. On any network or parse failure
 * it returns the cached result instead. cached, hours and days read the same stored JSON, and
 * stale checks the same "at" timestamp. setFixed and setAuto reset "at" to 0, so the next stale
 * check is true. say builds on these to produce a spoken answer, while text, kind and icons turn
 * WMO codes into labels and drawables.
 */
package com.telvenix.zhorik

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Погода через Open-Meteo, без ключа.
 * https://api.open-meteo.com/v1/forecast?latitude=..&longitude=..&current=..&daily=..&timezone=auto
 *
 * Результат кэшируем в SharedPreferences, а без интернета показываем последнее сохранённое.
 */
object Pogoda {

    /**
     * Today's high and low come from the first entry of the daily arrays. at is the save time in
     * epoch milliseconds.
     */
    data class Now(
        val temp: Int,          // текущая
        val feels: Int,         // ощущается
        val code: Int,          // код WMO
        val day: Boolean,
        val hum: Int,
        val wind: Double,       // м/с
        val hi: Int,            // день
        val lo: Int,            // ночь
        val place: String,
        val at: Long,
    )

    /**
     * Day and Hour are built only from the stored JSON. rain is a probability in percent, and it
     * is 0 when the array is absent.
     */
    data class Day(val date: String, val code: Int, val hi: Int, val lo: Int, val rain: Int)
    data class Hour(val time: String, val temp: Int, val code: Int, val rain: Int, val day: Boolean)

    /** Файл настроек: кэш погоды и выбранное место. */
    private const val PREFS_NAME = "zhorik_pogoda"

    /**
     * Going through applicationContext means an activity and a service both open the same
     * preferences file.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Адреса Open-Meteo — настройка (прогноз "api", поиск мест "geo"); по умолчанию настоящие. */
    private fun api(c: Context) = prefs(c).getString("api", null) ?: "https://api.open-meteo.com"
    /**
     * Unlike api, geo accepts a null Context and then uses the default host.
     */
    private fun geo(c: Context?) = c?.let { prefs(it).getString("geo", null) } ?: "https://geocoding-api.open-meteo.com"

    // ---------- коды погоды WMO -> человеческий текст ----------

    fun text(code: Int): String = when (code) {
        // Any code not listed, including negative ones, gets a dash.
        0 -> "Ясно"
        1 -> "Почти ясно"
        2 -> "Переменная облачность"
        3 -> "Пасмурно"
        45, 48 -> "Туман"
        51, 53 -> "Морось"
        55 -> "Сильная морось"
        56, 57 -> "Ледяная морось"
        61 -> "Небольшой дождь"
        63 -> "Дождь"
        65 -> "Сильный дождь"
        66, 67 -> "Ледяной дождь"
        71 -> "Небольшой снег"
        73 -> "Снег"
        75 -> "Сильный снег"
        77 -> "Снежная крупа"
        80 -> "Ливень"
        81 -> "Ливни"
        82 -> "Сильные ливни"
        85 -> "Снегопад"
        86 -> "Сильный снегопад"
        95 -> "Гроза"
        96, 99 -> "Гроза с градом"
        else -> "—"
    }

    /** WMO -> наш набор иконок. day/night влияет на солнце/луну. */
    fun kind(code: Int, day: Boolean): Kind = when (code) {
        // Unknown codes fall back to CLOUD rather than a dash. Code 63 maps to RAIN, but 65 maps
        // to SHOWER.
        0 -> if (day) Kind.SUN else Kind.MOON
        1, 2 -> if (day) Kind.PART_DAY else Kind.PART_NIGHT
        3 -> Kind.CLOUD
        45, 48 -> Kind.FOG
        51, 53, 55, 56, 57 -> Kind.DRIZZLE
        61, 63, 66 -> Kind.RAIN
        65, 67, 80, 81, 82 -> Kind.SHOWER
        71, 73, 75, 77, 85, 86 -> Kind.SNOW
        95, 96, 99 -> Kind.STORM
        else -> Kind.CLOUD
    }

    /** Картинки из drawable: по два кадра на каждую погоду. */
    fun icons(k: Kind): IntArray = when (k) {
        // Each kind gets exactly two drawable ids. The when covers every Kind without an else, so
        // adding a Kind will not compile until a branch is added here.
        Kind.SUN -> intArrayOf(R.drawable.w_sun, R.drawable.w_sun2)
        Kind.MOON -> intArrayOf(R.drawable.w_moon, R.drawable.w_moon2)
        Kind.PART_DAY -> intArrayOf(R.drawable.w_part_day, R.drawable.w_part_day2)
        Kind.PART_NIGHT -> intArrayOf(R.drawable.w_part_night, R.drawable.w_part_night2)
        Kind.CLOUD -> intArrayOf(R.drawable.w_cloud, R.drawable.w_cloud2)
        Kind.FOG -> intArrayOf(R.drawable.w_fog, R.drawable.w_fog2)
        Kind.DRIZZLE -> intArrayOf(R.drawable.w_drizzle, R.drawable.w_drizzle2)
        Kind.RAIN -> intArrayOf(R.drawable.w_rain, R.drawable.w_rain2)
        Kind.SHOWER -> intArrayOf(R.drawable.w_shower, R.drawable.w_shower2)
        Kind.STORM -> intArrayOf(R.drawable.w_storm, R.drawable.w_storm2)
        Kind.SNOW -> intArrayOf(R.drawable.w_snow, R.drawable.w_snow2)
    }

    enum class Kind { SUN, MOON, PART_DAY, PART_NIGHT, CLOUD, FOG, DRIZZLE, RAIN, SHOWER, STORM, SNOW }

    // ---------- где смотрим ----------

    /**
     * Где смотреть погоду. По умолчанию — где сейчас телефон.
     * Но можно «прилепить» погоду к выбранному городу.
     */
    fun fixed(c: Context): Triple<Double, Double, String>? {
        // Returns null unless the flag is set. The coordinates were stored as Float, so they come
        // back with only Float precision.
        val p = prefs(c)
        if (!p.getBoolean("fixed", false)) return null
        return Triple(p.getFloat("lat", 54.687f).toDouble(), p.getFloat("lon", 25.28f).toDouble(), p.getString("fname", "") ?: "")
    }

    fun setFixed(c: Context, lat: Double, lon: Double, name: String) {
        prefs(c).edit()
            .putBoolean("fixed", true).putFloat("lat", lat.toFloat()).putFloat("lon", lon.toFloat())
            .putString("fname", name).putLong("at", 0).apply()   // at=0 — чтобы сразу перезагрузил
    }

    /**
     * Only the flag is cleared, and the stored lat, lon and fname stay. Once the flag is off,
     * fixed ignores them.
     */
    fun setAuto(c: Context) = prefs(c).edit().putBoolean("fixed", false).putLong("at", 0).apply()

    /** Куда сейчас надо идти за погодой. Город, если прилеплен, иначе где телефон (тогда без названия). */
    private fun where(c: Context): Triple<Double, Double, String?> {
        // Order of choice: pinned city, then a recent or fresh device fix, then the last saved
        // device coordinates, then the built-in defaults.
        fixed(c)?.let { return Triple(it.first, it.second, it.third) }
        // Any exception thrown by Sos.lastKnown is treated as having no location.
        var loc = runCatching { Sos.lastKnown(c) }.getOrNull()
        // Последняя известная старше 10 минут — пробуем получить свежую.
        if (loc == null || System.currentTimeMillis() - loc.time > 600_000L) {
            // Example: a fix 15 minutes old gives 900000 ms, which is more than 600000, so fresh
            // is tried. If fresh returns null, the old fix is still used.
            val newer = fresh(c)
            if (newer != null) loc = newer
        }
        if (loc != null) {
            // These coordinates are remembered so that a later call with no location at all reuses
            // the last real position instead of the defaults.
            prefs(c).edit().putFloat("llat", loc.latitude.toFloat()).putFloat("llon", loc.longitude.toFloat()).apply()
            return Triple(loc.latitude, loc.longitude, null)
        }
        val p = prefs(c)
        return Triple(p.getFloat("llat", 54.687f).toDouble(), p.getFloat("llon", 25.28f).toDouble(), null)
    }

    // ---------- геолокация ----------

    /**
     * Свежая координата: ждём ответа провайдера до 10 секунд.
     * Блокирует поток — только из фонового.
     */
    private fun fresh(c: Context): Location? {
        // The executor-based getCurrentLocation used below needs API 30 (R). Without the location
        // check or on older versions, the result is null.
        if (!Sos.hasLocation(c) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers are tried in list order and the first enabled one wins. An exception from
        // isProviderEnabled counts as disabled. If none is enabled, the result is null.
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        // The latch lets this thread wait for the callback, which arrives on exec's thread.
        val latch = CountDownLatch(1)
        var result: Location? = null
        val exec = Executors.newSingleThreadExecutor()
        val started = runCatching {
            // The consumer can receive null when no fix is obtained, and that null is then
            // returned.
            lm.getCurrentLocation(provider, null, exec) { loc ->
                result = loc
                latch.countDown()
            }
        }
        if (started.isFailure) {
            exec.shutdown()
            return null
        }
        // The return value of await is ignored. After 10 seconds without a callback, result is
        // normally still null.
        latch.await(10, TimeUnit.SECONDS)
        exec.shutdown()
        return result
    }

    /**
     * Reverse geocoding returns "" on any exception or when there is no address. Example:
     * subLocality "Центр" and locality null, with subAdminArea "Округ", gives "Центр, Округ".
     * distinct drops the repeat when the district equals the city.
     */
    private fun placeName(c: Context, lat: Double, lon: Double): String = runCatching {
        @Suppress("DEPRECATION")
        val a = Geocoder(c, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull() ?: return@runCatching ""
        // Район и город, без повторов.
        listOfNotNull(a.subLocality, a.locality ?: a.subAdminArea ?: a.adminArea).distinct().joinToString(", ")
    }.getOrDefault("")

    // ---------- загрузка ----------

    /** Последнее сохранённое. null, если сохранённого нет или оно не читается. */
    fun cached(c: Context): Now? {
        // A missing "json" key yields "". JSONObject("") throws, and the runCatching turns that
        // into null.
        val j = runCatching { JSONObject(prefs(c).getString("json", "") ?: "") }.getOrNull() ?: return null
        return parseNow(j, prefs(c).getString("place", "") ?: "", prefs(c).getLong("at", 0))
    }

    /** Часовой прогноз из сохранённого, на 24 часа вперёд. */
    fun hours(c: Context): List<Hour> {
        val j = runCatching { JSONObject(prefs(c).getString("json", "") ?: "") }.getOrNull() ?: return emptyList()
        val h = j.optJSONObject("hourly") ?: return emptyList()
        val times = h.getJSONArray("time")
        // Начинаем с текущего часа, а не с полуночи.
        val now = j.optJSONObject("current")?.optString("time") ?: ""
        // take(13) keeps the date and hour and drops the minutes. A string comparison then finds
        // the first hourly slot at or after the current hour. If there is no match, or "current"
        // has no time, the start is index 0, because every string is >= "".
        val from = (0 until times.length()).firstOrNull { times.getString(it) >= now.take(13) } ?: 0
        // Gives at most 24 entries, and fewer near the end of the 7-day series.
        return (from until minOf(from + 24, times.length())).map {
            val t = times.getString(it)
            // takeLast(5) keeps "HH:MM". A missing is_day array gives null, which is != 0, so the
            // hour counts as day.
            Hour(
                time = t.takeLast(5),
                temp = Math.round(h.getJSONArray("temperature_2m").optDouble(it)).toInt(),
                code = h.getJSONArray("weather_code").optInt(it),
                rain = h.optJSONArray("precipitation_probability")?.optInt(it) ?: 0,
                day = h.optJSONArray("is_day")?.optInt(it, 1) != 0,
            )
        }
    }

    /** Прогноз по дням из сохранённого. */
    fun days(c: Context): List<Day> {
        val j = runCatching { JSONObject(prefs(c).getString("json", "") ?: "") }.getOrNull() ?: return emptyList()
        val d = j.optJSONObject("daily") ?: return emptyList()
        val times = d.getJSONArray("time")
        // One Day per entry in daily.time. Index 0 is today, and say relies on that.
        return (0 until times.length()).map {
            Day(
                date = times.getString(it),
                code = d.getJSONArray("weather_code").optInt(it),
                hi = Math.round(d.getJSONArray("temperature_2m_max").optDouble(it)).toInt(),
                lo = Math.round(d.getJSONArray("temperature_2m_min").optDouble(it)).toInt(),
                rain = d.optJSONArray("precipitation_probability_max")?.optInt(it) ?: 0,
            )
        }
    }

    /**
     * If current, daily or a required field is missing, the whole result becomes null. Humidity
     * defaults to 0 and wind to NaN. Math.round rounds half up: -2.5 becomes -2 and 2.5 becomes 3.
     */
    private fun parseNow(j: JSONObject, place: String, at: Long): Now? = runCatching {
        val cur = j.getJSONObject("current")
        val day = j.getJSONObject("daily")
        Now(
            temp = Math.round(cur.getDouble("temperature_2m")).toInt(),
            feels = Math.round(cur.getDouble("apparent_temperature")).toInt(),
            code = cur.getInt("weather_code"),
            day = cur.optInt("is_day", 1) != 0,
            hum = cur.optInt("relative_humidity_2m"),
            wind = cur.optDouble("wind_speed_10m"),
            hi = Math.round(day.getJSONArray("temperature_2m_max").getDouble(0)).toInt(),
            lo = Math.round(day.getJSONArray("temperature_2m_min").getDouble(0)).toInt(),
            place = place, at = at,
        )
    }.getOrNull()

    /** Устарел ли кэш: сохранён больше maxMin минут назад. */
    fun stale(c: Context, maxMin: Int = 30): Boolean =
        System.currentTimeMillis() - prefs(c).getLong("at", 0) > maxMin * 60_000L

    /** Ходит в интернет. ТОЛЬКО из фонового потока. */
    fun fetch(c: Context): Now? {
        // fixedName is null when the weather follows the device, and then the place name is looked
        // up after download.
        val (lat, lon, fixedName) = where(c)
        // Locale.US forces a dot as the decimal separator on any device locale. %.4f turns
        // 54.68701 into 54.6870.
        val url = api(c) + "/v1/forecast?latitude=%.4f&longitude=%.4f".format(Locale.US, lat, lon) +
            // Один запрос на текущую погоду, часы и дни.
            "&current=temperature_2m,apparent_temperature,weather_code,is_day,relative_humidity_2m,wind_speed_10m" +
            "&hourly=temperature_2m,weather_code,precipitation_probability,is_day" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
            "&timezone=auto&forecast_days=7&wind_speed_unit=ms"
        // openConnection does not connect yet. Reading responseCode does.
        val conn = URL(url).openConnection() as HttpURLConnection
        val body = try {
            conn.apply {
                connectTimeout = 12000; readTimeout = 15000
            }
            // A non-200 reply stores nothing and returns the old cache. finally still disconnects.
            if (conn.responseCode != 200) return cached(c)
            conn.inputStream.bufferedReader().readText()
        } catch (_: Exception) {
            return cached(c)   // нет сети — отдаём прошлое
        } finally {
            conn.disconnect()
        }

        // An unparsable body is not saved, so the stored cache stays unchanged.
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return cached(c)
        // Город прилеплен — пишем ЕГО. Иначе ещё раз спрашиваем, как зовётся место.
        val place = fixedName ?: placeName(c, lat, lon).ifBlank { prefs(c).getString("place", "") ?: "" }
        val now = System.currentTimeMillis()
        // apply writes to disk in the background, but the in-memory values change at once, so the
        // next cached, hours or days call sees the new JSON.
        prefs(c).edit().putString("json", body).putString("place", place).putLong("at", now).apply()
        return parseNow(j, place, now)
    }

    // ---------- поиск и голос ----------

    /**
     * Поиск места по названию через геокодер Open-Meteo: до шести вариантов
     * (широта, долгота, «город, регион, страна»). Ходит в сеть → ТОЛЬКО из фона.
     * При любой ошибке — пустой список.
     */
    fun search(q: String): List<Triple<Double, Double, String>> = runCatching {
        // URL encoding keeps spaces and Cyrillic letters intact in the query.
        val url = geo(ZhorikApp.ctx) + "/v1/search?count=6&language=ru&name=" + URLEncoder.encode(q, "UTF-8")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 12000
        }
        val body = try {
            // For an error status, inputStream throws. The outer runCatching turns that into an
            // empty list.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // A reply without "results" means no matches and gives an empty list.
        val results = JSONObject(body).optJSONArray("results") ?: return@runCatching emptyList()
        (0 until results.length()).map {
            val o = results.getJSONObject(it)
            // Blank parts are dropped and repeats removed. Name "Москва", admin1 "Москва" and
            // country "Россия" become "Москва, Россия".
            Triple(
                o.getDouble("latitude"),
                o.getDouble("longitude"),
                listOfNotNull(
                    o.optString("name").ifBlank { null },
                    o.optString("admin1").ifBlank { null },
                    o.optString("country").ifBlank { null },
                ).distinct().joinToString(", "),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Вопрос про погоду: отдельное слово или фраза, а не подстрока,
     * чтобы «непогода» внутри другого слова не считалась.
     */
    private val ASK = Regex("(?<!\\p{L})(погод\\p{L}*|прогноз\\p{L}*|будет ли дождь|дождь будет|" +
        "сколько градусов|какая температура|холодно на улице|тепло на улице|что на улице)(?!\\p{L})")

    /**
     * "какая погода?" matches. In "непогода", "погода" follows the letter "е", so the lookbehind
     * rejects it.
     */
    fun isCommand(t: String): Boolean = ASK.containsMatchIn(t.lowercase(Locale.ROOT))

    /** Ответ на вопрос о погоде: сейчас или на завтра. Может ходить в сеть → ТОЛЬКО из фона. */
    fun say(c: Context, t: String): String {
        // A cache older than 20 minutes is refreshed. fetch falls back to the cache, so a second
        // fetch happens only when the cache is stale and unreadable, or when it is fresh and
        // unreadable.
        var now = if (stale(c, 20)) fetch(c) else cached(c)
        if (now == null) {
            now = fetch(c) ?: return "Не получилось узнать погоду. Проверьте интернет."
        }
        // Any occurrence of "завтра" in the text selects tomorrow's forecast.
        val tomorrow = Regex("завтра").containsMatchIn(t.lowercase(Locale.ROOT))
        val list = days(c)
        // Index 1 is tomorrow. With fewer than two days stored, the answer falls through to
        // current weather.
        if (tomorrow && list.size > 1) {
            val day = list[1]
            return "Завтра " + text(day.code).lowercase(Locale.ROOT) + ", днём до " + deg(day.hi) +
                ", ночью " + deg(day.lo) + "." +
                (if (day.rain >= 40) " Вероятность дождя " + day.rain + " процентов — возьмите зонт." else "")
        }
        val place = if (now.place.isNotBlank()) " — " + now.place else ""
        // Первый из ближайших четырёх часов, где дождь вероятнее 50%.
        val rainHour = hours(c).take(4).firstOrNull { it.rain >= 50 }
        // The rain hint is added only when the current code is below 51, which in text covers
        // clear, cloudy and fog. It is not given while it is already drizzling or raining.
        return "Сейчас " + deg(now.temp) + ", " + text(now.code).lowercase(Locale.ROOT) + place +
            ". Ощущается как " + deg(now.feels) + ". Сегодня до " + deg(now.hi) +
            ", ночью " + deg(now.lo) + "." +
            (if (rainHour != null && now.code < 51) " Около " + rainHour.time + " возможен дождь." else "")
    }

    /** Градусы склонять как положено: «минус 5 градусов», «1 градус». */
    fun deg(t: Int): String {
        // Examples: 21 becomes "21 градус", 11 becomes "11 градусов", 112 becomes "112 градусов",
        // and -3 becomes "минус 3 градуса".
        val n = kotlin.math.abs(t)
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "градус"
            n % 10 in 2..4 && (n % 100 !in 12..14) -> "градуса"
            else -> "градусов"
        }
        return (if (t < 0) "минус " else "") + "$n $word"
    }

}
