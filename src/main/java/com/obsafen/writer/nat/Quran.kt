/*
 * Loads Qur'an verses and the English translation list over HTTP on the IO dispatcher, and turns
 * the JSON replies into small data classes. fetch runs fetchOnce up to twice. fetchOnce opens a
 * connection, requires status 200, reads the body and hands it to parseVerse, which passes the
 * translation text through stripHtml. Any error ends as Outcome.Failed instead of an exception. In
 * translations, errors fall back to a one-entry list holding DEFAULT_TRANSLATION.
 */
package com.obsafen.writer.nat

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Qur'an API calls:
 *  - [fetch]: a single verse (Uthmani Arabic + an English translation,
 *    with the reference number `<sup>` markup stripped out).
 *  - [translations]: the full, sorted English translation list for the picker.
 *
 * [fetch] retries once on failure.
 */
object Quran {

    data class Verse(val arabic: String, val translation: String)
    data class Translation(val id: Int, val name: String, val author: String)

    /**
     * Lets callers tell a verse from a failure message without catching exceptions; fetch returns
     * only these two cases.
     */
    sealed interface Outcome {
        data class Ok(val verse: Verse) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** Saheeh International — the app's default translation. */
    const val DEFAULT_TRANSLATION = 20

    /** Fetches the available English translations (Quran Foundation API). */
    suspend fun translations(): List<Translation> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("${apiBase("https://api.quran.com")}/api/v4/resources/translations?language=en")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                // Asks for an uncompressed body so readText gets plain JSON text.
                setRequestProperty("Accept-Encoding", "identity")
            }
            try {
                check(conn.responseCode == 200) { "failed" }
                val body = conn.inputStream.bufferedReader().readText()
                val arr = JSONObject(body).optJSONArray("translations")
                val list = mutableListOf<Translation>()
                // A missing translations array gives an empty list rather than the fallback,
                // because nothing is thrown.
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(Translation(o.optInt("id"), o.optString("name"), o.optString("author_name")))
                }
                // sortedBy is stable, so entries with equal names keep the server's order.
                list.sortedBy { it.name }
            } finally { conn.disconnect() }
        }.getOrElse {
            // On any failure, still offer the default translation.
            listOf(Translation(DEFAULT_TRANSLATION, "Saheeh International", ""))
        }
    }

    private fun fetchOnce(surah: Int, ayah: Int, translationId: Int): Verse {
        val url = URL(
            "${apiBase("https://api.quran.com")}/api/v4/verses/by_key/$surah:$ayah" +
                "?words=false&fields=text_uthmani&translations=$translationId",
        )
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            // Any other status throws, and fetch catches it; the message carries the code, for
            // example "Qur'an API failed (404)".
            check(conn.responseCode == 200) { "Qur'an API failed (${conn.responseCode})" }
            val body = conn.inputStream.bufferedReader().readText()
            return parseVerse(body)
        } finally {
            conn.disconnect()
        }
    }

    /** Retries once on failure. */
    suspend fun fetch(surah: Int, ayah: Int, translationId: Int = DEFAULT_TRANSLATION): Outcome =
        withContext(Dispatchers.IO) {
            val result = runCatching { fetchOnce(surah, ayah, translationId) }
                .recoverCatching { fetchOnce(surah, ayah, translationId) }
            // A failure whose exception has no message falls back to the connection hint.
            result.fold(
                onSuccess = { Outcome.Ok(it) },
                onFailure = { Outcome.Failed(it.message ?: "Could not fetch that verse \u2014 check your connection") },
            )
        }

    private fun parseVerse(body: String): Verse {
        // A missing verse object becomes an empty one, so both fields come out as empty strings
        // instead of throwing.
        val verse = JSONObject(body).optJSONObject("verse") ?: JSONObject()
        val arabic = verse.optString("text_uthmani")
        // Only the first translation entry is read; if there is none, the translation is an empty
        // string.
        val t = verse.optJSONArray("translations")?.optJSONObject(0)
        val translation = stripHtml(t?.optString("text").orEmpty())
        return Verse(arabic, translation)
    }

    /** Removes `<sup>` reference numbers and any other HTML tags, plus extra whitespace. */
    private fun stripHtml(s: String): String =
        s.replace(Regex("<sup[^>]*>.*?</sup>", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex("<[^>]+>"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
}
