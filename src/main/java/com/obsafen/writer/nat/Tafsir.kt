package com.obsafen.writer.nat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Qur'an commentaries over the alquran.cloud v1 API: the tafsir editions on offer, and one
 * ayah's commentary in a chosen edition.
 */
object Tafsir {

    data class Edition(val name: String, val language: String, val identifier: String)
    data class Commentary(val surah: Int, val ayah: Int, val edition: Edition, val text: String, val truncated: Boolean)

    private val API get() = apiBase("https://api.alquran.cloud/v1")

    /** Longer commentaries are cut here; the tab says so and the insert marks the excerpt. */
    private const val CUT = 3500

    /** The tafsir editions; empty on any failure, which the tab reads as the API being unreachable. */
    suspend fun editions(): List<Edition> = withContext(Dispatchers.IO) {
        runCatching {
            val data = getJson("$API/edition?format=text&type=tafsir", "The tafsir API").getJSONArray("data")
            List(data.length()) { i ->
                val o = data.getJSONObject(i)
                Edition(o.optString("name"), o.optString("language"), o.optString("identifier"))
            }
        }.getOrElse { emptyList() }
    }

    /** One ayah's commentary in the edition [identifier], or null and the reason. Numbers out of
     *  range fail without a round-trip. */
    suspend fun tafsirDetailed(identifier: String, surah: Int, ayah: Int): Pair<Commentary?, String?> =
        withContext(Dispatchers.IO) {
            if (surah !in 1..114) return@withContext null to "Enter a surah between 1 and 114."
            val s = Surahs[surah - 1]
            if (ayah !in 1..s.ayahCount) return@withContext null to "${s.name} has ${s.ayahCount} ayat."
            runCatching {
                val data = getJson("$API/ayah/$surah:$ayah/$identifier", "The tafsir API").getJSONObject("data")
                val e = data.optJSONObject("edition")
                val edition = Edition(e?.optString("name", identifier) ?: identifier, e?.optString("language").orEmpty(), identifier)
                val text = data.optString("text").trim()
                Commentary(surah, ayah, edition, text.take(CUT), text.length > CUT)
            }.fold(
                onSuccess = { it to null },
                onFailure = { null to (it.message ?: "Could not reach the tafsir API") },
            )
        }
}
