// Stand-in for the Open-Meteo forecast (/v1/forecast) and geocoding (/v1/search) HTTP API: a local server whose answers are computed from the query.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

class OpenMeteoStub : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** http://127.0.0.1:port — base address for both the forecast and the geocoding calls. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forecast") { answer(it) { q -> forecast(q) } }
        server.createContext("/v1/search") { answer(it) { q -> search(q) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange, make: (Map<String, String>) -> Pair<Int, JSONObject>) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); k to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (code, body) = runCatching { make(q) }.getOrElse { 400 to JSONObject().put("error", true).put("reason", it.message ?: "bad request") }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // a made-up but steady climate: colder away from the equator, warmest at 15:00 local time
    private fun temp(lat: Double, lon: Double, t: LocalDateTime): Double =
        28 - abs(lat) * 0.45 + 6 * sin(2 * PI * (t.hour - 9) / 24.0) + 3 * sin(t.dayOfYear + lon)

    private val CODES = intArrayOf(0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95)
    private fun code(lat: Double, lon: Double, t: LocalDateTime): Int =
        CODES[abs((lat * 7 + lon * 3).toInt() + t.dayOfYear * 5 + t.hour / 6) % CODES.size]
    private fun rain(code: Int) = if (code >= 51) 60 + code % 30 else minOf(code * 5, 20)

    private fun value(v: String, lat: Double, lon: Double, t: LocalDateTime, ms: Boolean): Any {
        val c = code(lat, lon, t)
        val wind = (2 + abs(lon) % 7) * if (ms) 1.0 else 3.6
        return when (v) {
            "temperature_2m" -> round1(temp(lat, lon, t))
            "apparent_temperature" -> round1(temp(lat, lon, t) - wind * 0.4)
            "weather_code" -> c
            "is_day" -> if (t.hour in 6..20) 1 else 0
            "relative_humidity_2m" -> 50 + c % 40
            "wind_speed_10m" -> round1(wind)
            "precipitation_probability" -> rain(c)
            else -> throw IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value $v")
        }
    }

    private fun round1(d: Double) = (d * 10).roundToInt() / 10.0

    private fun forecast(q: Map<String, String>): Pair<Int, JSONObject> {
        val lat = q["latitude"]?.toDoubleOrNull() ?: throw IllegalArgumentException("Parameter 'latitude' is missing")
        val lon = q["longitude"]?.toDoubleOrNull() ?: throw IllegalArgumentException("Parameter 'longitude' is missing")
        val days = (q["forecast_days"]?.toIntOrNull() ?: 7).coerceIn(1, 16)
        val ms = q["wind_speed_unit"] == "ms"
        // timezone=auto: a whole-hour offset from the longitude
        val offset = if (q["timezone"] == "auto") (lon / 15).roundToInt() else 0
        val local = LocalDateTime.now(ZoneOffset.ofHours(offset))
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        val out = JSONObject().put("latitude", lat).put("longitude", lon)
            .put("timezone", if (offset == 0) "GMT" else "GMT%+d".format(offset))
            .put("utc_offset_seconds", offset * 3600)
        fun list(name: String) = q[name]?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()

        list("current").takeIf { it.isNotEmpty() }?.let { vars ->
            val t = local.withMinute(local.minute / 15 * 15).withSecond(0).withNano(0)
            val cur = JSONObject().put("time", t.format(fmt)).put("interval", 900)
            vars.forEach { cur.put(it, value(it, lat, lon, t, ms)) }
            out.put("current", cur)
        }
        val start = local.toLocalDate().atStartOfDay()
        val hours = (0 until days * 24).map { start.plusHours(it.toLong()) }
        list("hourly").takeIf { it.isNotEmpty() }?.let { vars ->
            val h = JSONObject().put("time", JSONArray(hours.map { it.format(fmt) }))
            vars.forEach { v -> h.put(v, JSONArray(hours.map { value(v, lat, lon, it, ms) })) }
            out.put("hourly", h)
        }
        list("daily").takeIf { it.isNotEmpty() }?.let { vars ->
            val byDay = hours.chunked(24)
            val d = JSONObject().put("time", JSONArray(byDay.map { it[0].toLocalDate().toString() }))
            vars.forEach { v ->
                d.put(v, JSONArray(byDay.map { day ->
                    when (v) {
                        "weather_code" -> day.maxOf { code(lat, lon, it) }
                        "temperature_2m_max" -> round1(day.maxOf { temp(lat, lon, it) })
                        "temperature_2m_min" -> round1(day.minOf { temp(lat, lon, it) })
                        "precipitation_probability_max" -> day.maxOf { rain(code(lat, lon, it)) }
                        else -> throw IllegalArgumentException("Cannot initialize DailyWeatherVariable from invalid String value $v")
                    }
                }))
            }
            out.put("daily", d)
        }
        return 200 to out
    }

    private val COUNTRIES = listOf("Литва", "Латвия", "Польша", "Германия", "Испания", "Грузия")

    // places are derived from the name: one to three matches, nothing for fewer than two letters
    private fun search(q: Map<String, String>): Pair<Int, JSONObject> {
        val name = q["name"]?.trim() ?: throw IllegalArgumentException("Parameter 'name' is missing")
        val out = JSONObject().put("generationtime_ms", 0.4)
        if (name.length < 2) return 200 to out
        val count = (q["count"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val h = abs(name.lowercase().hashCode())
        val results = JSONArray()
        repeat(minOf(count, 1 + h % 3)) { i ->
            val k = abs((name.lowercase() + i).hashCode())
            results.put(JSONObject()
                .put("id", k)
                .put("name", name.replaceFirstChar { it.uppercase() })
                .put("latitude", round1(35 + k % 300 / 10.0))
                .put("longitude", round1(-10 + k / 300 % 500 / 10.0))
                .put("country", COUNTRIES[(h + i) % COUNTRIES.size])
                .put("admin1", "Область ${i + 1}"))
        }
        return 200 to out.put("results", results)
    }
}
