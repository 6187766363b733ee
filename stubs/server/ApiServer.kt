/*
 * A stand-in for the four outside HTTP APIs the app calls: OpenAlex (Sources), quran.com v4 (Quran), the hadith
 * API on jsDelivr (Hadith) and the alquran.cloud tafsir API (Tafsir). It is none of those services: on loopback
 * it answers only the paths and JSON fields the app reads, worked out per request from the small data file
 * api-data.json beside it. Runs point the app at it through the `writer.api` setting (see apiBase).
 */
package com.obsafen.writer.nat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(data: File = File("stubs/server/api-data.json")) {

    private val db = JSONObject(data.readText())
    private var server: HttpServer? = null

    /** Binds 127.0.0.1 on a free port; returns the base URL to give `writer.api`. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val body = if (ex.requestMethod == "GET") route(ex.requestURI.path, params(ex.requestURI.rawQuery)) else null
        // Anything not in the data, and any path the app doesn't request, is a 404.
        val bytes = (body ?: JSONObject().put("error", "not found")).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(path: String, q: Map<String, String>): JSONObject? {
        fun match(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues
        match("/api/v4/verses/by_key/(\\d+:\\d+)")?.let { return verse(it[1], q) }
        match("/editions/([a-z]+-[a-z]+)/(\\d+)(?:\\.min)?\\.json")?.let { return hadith(it[1], it[2]) }
        match("/ayah/(\\d+:\\d+)/([^/]+)")?.let { return commentary(it[1], it[2]) }
        return when (path) {
            "/works" -> works(q)
            "/api/v4/resources/translations" -> JSONObject().put("translations", db.getJSONArray("translations"))
            "/edition" -> editions(q)
            else -> null
        }
    }

    /** OpenAlex search: every word of `search` must occur in a work's title, authors or venue. */
    private fun works(q: Map<String, String>): JSONObject {
        val words = q["search"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val perPage = q["per_page"]?.toIntOrNull()?.coerceIn(1, 200) ?: 25
        val hits = objects(db.getJSONArray("works")).filter { w ->
            val text = (listOf(w.getString("title"), w.optString("venue")) + strings(w.getJSONArray("authors")))
                .joinToString(" ").lowercase()
            words.all { it in text }
        }
        return JSONObject().put("results", JSONArray(hits.take(perPage).map { w ->
            JSONObject().put("title", w.getString("title")).put("display_name", w.getString("title"))
                .put("publication_year", w.getInt("year"))
                .put("authorships", JSONArray(strings(w.getJSONArray("authors")).map {
                    JSONObject().put("author", JSONObject().put("display_name", it))
                }))
                // A work without a venue has no primary_location at all, never a null.
                .apply {
                    if (w.has("venue")) put("primary_location",
                        JSONObject().put("source", JSONObject().put("display_name", w.getString("venue"))))
                }
        }))
    }

    /** quran.com verse by key: Arabic when `fields` asks for it, one entry per requested translation id. */
    private fun verse(key: String, q: Map<String, String>): JSONObject? {
        val v = db.getJSONObject("verses").optJSONObject(key) ?: return null
        val texts = v.getJSONObject("translations")
        val ids = q["translations"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (ids.any { !texts.has(it) }) return null
        val out = JSONObject().put("translations", JSONArray(ids.map { JSONObject().put("text", texts.getString(it)) }))
        if ("text_uthmani" in q["fields"].orEmpty().split(",")) out.put("text_uthmani", v.getString("text_uthmani"))
        return JSONObject().put("verse", out)
    }

    /** One hadith report from an edition such as `eng-bukhari` or `ara-muslim`. */
    private fun hadith(edition: String, number: String): JSONObject? {
        val h = db.getJSONObject("hadith").optJSONObject(edition)?.optJSONObject(number) ?: return null
        return JSONObject().put("hadiths", JSONArray().put(h))
    }

    /** Tafsir editions, filtered by any of `format`, `type`, `language` given. */
    private fun editions(q: Map<String, String>): JSONObject {
        val list = objects(db.getJSONObject("tafsir").getJSONArray("editions")).filter { e ->
            listOf("format", "type", "language").all { k -> q[k] == null || q[k] == e.optString(k) }
        }
        return JSONObject().put("data", JSONArray(list))
    }

    /** One ayah's commentary in one tafsir edition. */
    private fun commentary(key: String, identifier: String): JSONObject? {
        val tafsir = db.getJSONObject("tafsir")
        val edition = objects(tafsir.getJSONArray("editions")).firstOrNull { it.getString("identifier") == identifier }
        val text = tafsir.getJSONObject("texts").optJSONObject(identifier)?.opt(key) as? String
        if (edition == null || text == null) return null
        return JSONObject().put("data", JSONObject().put("text", text).put("edition", edition))
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }
}
