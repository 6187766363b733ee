package com.obsafen.writer.nat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Source search via the OpenAlex works API. */
object Sources {

    data class Result(val title: String, val year: Int, val author: String, val journal: String)

    sealed interface Outcome {
        data class Ok(val results: List<Result>) : Outcome
        data class Failed(val message: String) : Outcome
    }

    suspend fun search(query: String): Outcome = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank query returns no results without touching the network.
        if (q.isEmpty()) return@withContext Outcome.Ok(emptyList())
        try {
            val url = URL(
                "${apiBase("https://api.openalex.org")}/works?search=${URLEncoder.encode(q, "UTF-8")}" +
                    "&per_page=12&select=title,display_name,publication_year,authorships,primary_location"
            )
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            try {
                if (conn.responseCode != 200) {
                    throw IllegalStateException("OpenAlex search failed (${conn.responseCode})")
                }
                val body = conn.inputStream.bufferedReader().readText()
                Outcome.Ok(parseResults(body))
            } finally {
                // Runs on both success and a non-200 status, so the connection is always released.
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // Non-200 status, I/O and JSON errors all become Failed; the fallback covers
            // exceptions without a message.
            Outcome.Failed(t.message ?: "Search failed — check your connection")
        }
    }

    internal fun parseResults(body: String): List<Result> {
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Result>()
        for (i in 0 until results.length()) {
            val w = results.getJSONObject(i)
            // Title falls back to display_name, then to "Untitled", so it is never blank.
            val title = w.optString("title").ifBlank { w.optString("display_name") }.ifBlank { "Untitled" }
            // A missing year becomes 0, which authorDate then leaves out.
            val year = w.optInt("publication_year", 0)

            val authors = ArrayList<String>()
            val auth = w.optJSONArray("authorships")
            if (auth != null) {
                for (a in 0 until auth.length()) {
                    val name = auth.getJSONObject(a).optJSONObject("author")?.optString("display_name")
                    if (!name.isNullOrBlank()) authors.add(name)
                }
            }
            val author = when {
                authors.isEmpty() -> "Unknown"
                // The surname is the last space-separated word, e.g. "Jane Q. Doe" gives "Doe".
                authors.size == 1 -> authors[0].surname()
                else -> "${authors[0].surname()} et al."
            }
            val journal = w.optJSONObject("primary_location")
                ?.optJSONObject("source")?.optString("display_name").orEmpty()
            out.add(Result(title, year, author, journal))
        }
        return out
    }

    private fun String.surname(): String = trim().substringAfterLast(" ")

    /** Deterministic key like `author2023`, de-duplicating on collision (`…b`, `…c`, …). */
    fun keyFor(author: String, year: Int, existing: List<Reference>): String {
        // E.g. "Al-Farsi et al.", 2021 gives "alfarsietal2021". A name with no letters or digits
        // gives "ref2021".
        val base = author.lowercase().filter { it.isLetterOrDigit() }.ifBlank { "ref" } + year
        if (existing.none { it.key == base }) return base
        // Suffixes start at 'b', so the unsuffixed key counts as the first: "x2021", then
        // "x2021b", then "x2021c".
        var s = 'b'
        while (existing.any { it.key == base + s }) s++
        return base + s
    }
}
