package com.obsafen.writer.nat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The hadith archive, fetched one report at a time over jsDelivr and graded by the scholars named
 * in each edition. English carries the grades; Arabic carries the actual words.
 */
object Hadith {

    val collections = listOf(
        Collection("bukhari", "Sahih al-Bukhari", "Bukhari", 7563, sahihayn = true),
        Collection("muslim", "Sahih Muslim", "Muslim", 7563, sahihayn = true),
        Collection("abudawud", "Sunan Abu Dawud", "Abu Dawud", 5274, sahihayn = false),
        Collection("tirmidhi", "Jamiʿ at-Tirmidhi", "Tirmidhi", 3956, sahihayn = false),
        Collection("nasai", "Sunan an-Nasaʾi", "Nasaʾi", 5758, sahihayn = false),
        Collection("ibnmajah", "Sunan Ibn Majah", "Ibn Majah", 4341, sahihayn = false),
    )

    data class Report(val collection: Collection, val number: Int, val english: String, val arabic: String, val grades: List<Pair<String, String>>)

    private val CDN get() = apiBase("https://cdn.jsdelivr.net/gh/fawazahmed0/hadith-api@1")

    sealed interface Outcome {
        /** A report was returned, with its English text, grades and Arabic text. */
        data class Ok(val report: Report) : Outcome
        /** The archive was unreachable or the number was out of range. */
        data class Failed(val message: String) : Outcome
    }

    /** Pull one report by [number] from [collection] — every grade the edition carries, with the
     *  scholar who gave it, plus the report's Arabic text. English and Arabic are fetched in turn
     *  (Arabic is best-effort: a missing Arabic leaves it blank rather than failing the whole
     *  report). Runs off the main thread; an out-of-range number fails without a round-trip. */
    suspend fun fetch(collection: Collection, number: Int): Outcome = withContext(Dispatchers.IO) {
        // Inclusive range, so 0 and any number above last fail here without a network call.
        if (number !in 1..collection.last) {
            return@withContext Outcome.Failed("${collection.short} has ${collection.last} reports in this edition.")
        }
        runCatching {
            val eng = getJson("$CDN/editions/eng-${collection.id}/$number.min.json", "The hadith archive")
            // A failed Arabic fetch becomes null and leaves arabic blank, while a failed English
            // fetch throws and fails the whole report.
            val ara = runCatching { getJson("$CDN/editions/ara-${collection.id}/$number.min.json", "The hadith archive") }.getOrNull()
            // A response without a "hadiths" array gives an empty object, so the report comes back
            // with blank text and no grades instead of failing.
            val h = eng.optJSONArray("hadiths")?.optJSONObject(0) ?: JSONObject()
            val grades = mutableListOf<Pair<String, String>>()
            h.optJSONArray("grades")?.let { ga ->
                for (i in 0 until ga.length()) {
                    val g = ga.getJSONObject(i)
                    // optString yields "" for a missing key, so an entry can read ": Sahih".
                    grades += g.optString("name") to g.optString("grade")
                }
            }
            val english = h.optString("text").trim()
            val arabic = (ara?.optJSONArray("hadiths")?.optJSONObject(0)?.optString("text") ?: "").trim()
            Report(collection, number, english, arabic, grades)
        }.fold(
            onSuccess = { Outcome.Ok(it) },
            onFailure = { Outcome.Failed(it.message ?: "Could not reach the hadith archive") },
        )
    }

    /** Read the grades off a [Report] as plain prose, "scholar: grade" entries joined by "; " — or,
     *  when the edition carries no per-report grades, say so. */
    fun gradeSummary(report: Report): String = if (report.grades.isEmpty()) {
        // Only collections flagged sahihayn get the note that their reports are not graded
        // individually here.
        if (report.collection.sahihayn) "No per-report grades in this edition — reports in ${report.collection.short} are not graded individually here."
        else "This edition carries no grade for this report."
    } else {
        // For example, ("A", "Sahih") and ("B", "Hasan") give "A: Sahih; B: Hasan".
        report.grades.joinToString("; ") { (name, grade) -> "$name: $grade" }
    }
}
