// Stand-in for the site's places-nearby search (POST {lat, lon, q, open} to app.example/api/ryadom) on 127.0.0.1: searches the places a run gives it.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Each place is {name, kind, addr, lat, lng, phone, rating, open}. A place matches when its name or kind holds
 * a word of the query (a word of three letters or more, its last two letters cut off for longer words, so
 * «аптеку» finds «Аптека»); only places within [radiusKm] of the posted lat/lon, nearest first, each with its
 * distance "dist" in km; only open ones when "open" is true. A request without "q" or lat/lon gets the error form.
 */
class PlacesStub(private val places: List<JSONObject>, private val radiusKm: Double = 10.0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Address to put into the "site" setting of prefs "ryadom". */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/ryadom"

    init {
        server.createContext("/api/ryadom") { ex ->
            val req = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrDefault(JSONObject())
            val (code, body) = if (ex.requestMethod != "POST") 405 to JSONObject().put("error", "method").put("why", "нужен POST")
                else answer(req)
            val b = body.toString().toByteArray()
            ex.responseHeaders.add("content-type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(req: JSONObject): Pair<Int, JSONObject> {
        val q = req.optString("q").trim()
        if (q.isEmpty()) return 400 to JSONObject().put("error", "q").put("why", "пустой запрос")
        if (!req.has("lat") || !req.has("lon")) return 400 to JSONObject().put("error", "where").put("why", "нет координат")
        val lat = req.getDouble("lat"); val lon = req.getDouble("lon")
        val stems = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }
            .map { if (it.length > 4) it.dropLast(2) else it }
        val found = places.filter { p -> stems.any { (p.optString("name") + " " + p.optString("kind")).lowercase().contains(it) } }
            .filter { !req.optBoolean("open") || it.optBoolean("open") }
            .map { it to km(lat, lon, it.getDouble("lat"), it.getDouble("lng")) }
            .filter { it.second <= radiusKm }
            .sortedBy { it.second }
            .map { (p, d) -> JSONObject(p.toString()).put("dist", (d * 10).roundToInt() / 10.0) }
        return 200 to JSONObject().put("places", JSONArray(found))
    }

    // great-circle distance (haversine), Earth radius 6371 km
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }
}
