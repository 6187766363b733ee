package com.obsafen.writer.nat

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Islamic sources sheet rests on: parsing and error paths of [Quran], [Hadith] and [Tafsir]
 *  against the replacement server's data, [Hadith.gradeSummary] and [citeKeyFor]. */
class IslamicRulesTest {
    /** Runs [block] against the replacement server. */
    private fun <T> up(block: suspend () -> T): T {
        System.setProperty("writer.api", AppDriver.api)
        return runBlocking { block() }
    }

    /** Runs [block] with every outside API pointed at a server that has stopped. */
    private fun <T> down(block: suspend () -> T): T {
        val server = ApiServer()
        System.setProperty("writer.api", server.start())
        server.stop()
        return try { runBlocking { block() } } finally { System.setProperty("writer.api", AppDriver.api) }
    }

    // Quran: footnote markup stripped, the chosen translation, translations sorted; a key the API lacks
    // and a dead server fail with a message, and the picker still offers the default translation.
    @Test
    fun quranParsesAndFails() {
        assertEquals(
            Quran.Verse("بِسْمِ ٱللَّهِ ٱلرَّحْمَـٰنِ ٱلرَّحِيمِ", "In the name of Allah, the Entirely Merciful, the Especially Merciful."),
            (up { Quran.fetch(1, 1) } as Quran.Outcome.Ok).verse,
        )
        assertEquals("Say: He is Allah, the One!", (up { Quran.fetch(112, 1, 19) } as Quran.Outcome.Ok).verse.translation)
        assertEquals(listOf("M. Pickthall", "Saheeh International"), up { Quran.translations() }.map { it.name })
        assertEquals(Quran.Outcome.Failed("Qur'an API failed (404)"), up { Quran.fetch(1, 8) })
        assertTrue(down { Quran.fetch(1, 1) } is Quran.Outcome.Failed)
        assertEquals(listOf(Quran.Translation(20, "Saheeh International", "")), down { Quran.translations() })
    }

    // Hadith: English text, grades and best-effort Arabic; numbers outside the collection fail before any
    // request; a report the archive lacks and a dead server fail with their messages.
    @Test
    fun hadithParsesAndFails() {
        val (bukhari, muslim, abudawud) = Hadith.collections.let { Triple(it[0], it[1], it[2]) }
        val graded = (up { Hadith.fetch(abudawud, 1) } as Hadith.Outcome.Ok).report
        assertEquals(listOf("Al-Albani" to "Hasan Sahih", "Zubair Ali Zai" to "Isnaad Hasan"), graded.grades)
        assertTrue(graded.english.startsWith("Narrated Al-Mughirah") && graded.arabic.isEmpty())
        val plain = (up { Hadith.fetch(muslim, 45) } as Hadith.Outcome.Ok).report
        assertTrue(plain.grades.isEmpty() && plain.arabic.startsWith("لاَ يُؤْمِنُ"))
        for (n in listOf(0, 7564)) {
            assertEquals(Hadith.Outcome.Failed("Bukhari has 7563 reports in this edition."), down { Hadith.fetch(bukhari, n) })
        }
        assertEquals(Hadith.Outcome.Failed("The hadith archive has nothing at that reference"), up { Hadith.fetch(bukhari, 2) })
        assertTrue(down { Hadith.fetch(bukhari, 1) } is Hadith.Outcome.Failed)
    }

    // gradeSummary: "scholar: grade" entries, or why there is none (the two Sahihs are not graded per report).
    @Test
    fun gradeSummaryReadsGrades() {
        val (bukhari, abudawud) = Hadith.collections.let { it[0] to it[2] }
        fun report(c: Collection, vararg grades: Pair<String, String>) = Hadith.Report(c, 1, "", "", grades.toList())
        assertEquals("Al-Albani: Hasan; Zai: Da'if", Hadith.gradeSummary(report(abudawud, "Al-Albani" to "Hasan", "Zai" to "Da'if")))
        assertEquals("This edition carries no grade for this report.", Hadith.gradeSummary(report(abudawud)))
        assertTrue(Hadith.gradeSummary(report(bukhari)).startsWith("No per-report grades in this edition — reports in Bukhari"))
    }

    // Tafsir: the editions; surah and ayah checked before any request; a whole and a cut commentary; an
    // ayah the edition lacks; a dead server gives no editions (the tab's "unreachable").
    @Test
    fun tafsirChecksAndCuts() {
        assertEquals(Tafsir.Edition("Explanatory Notes", "en", "en.notes"), up { Tafsir.editions() }.first())
        assertEquals(null to "Enter a surah between 1 and 114.", down { Tafsir.tafsirDetailed("en.notes", 115, 1) })
        assertEquals(null to "Enter a surah between 1 and 114.", down { Tafsir.tafsirDetailed("en.notes", 0, 1) })
        assertEquals(null to "Al-Ikhlas has 4 ayat.", down { Tafsir.tafsirDetailed("en.notes", 112, 5) })
        val whole = up { Tafsir.tafsirDetailed("ar.jalalayn", 112, 2) }.first!!
        assertEquals("تفسير الجلالين", whole.edition.name)
        assertFalse(whole.truncated)
        val cut = up { Tafsir.tafsirDetailed("en.notes", 2, 255) }.first!!
        assertTrue(cut.truncated && cut.text.length == 3500)
        assertEquals(null to "The tafsir API has nothing at that reference", up { Tafsir.tafsirDetailed("ar.jalalayn", 1, 1) })
        assertEquals(emptyList<Tafsir.Edition>(), down { Tafsir.editions() })
    }

    // citeKeyFor: the type's prefix, parts lowercased and joined by single underscores, cut at 60.
    @Test
    fun citeKeys() {
        assertEquals("tafsir_ibn_kathir_2_255", citeKeyFor(RefType.Tafsir, "Ibn Kathir", "2:255"))
        assertEquals("hadith_bukhari_1", citeKeyFor(RefType.Hadith, "bukhari", "1"))
        assertEquals("quran_1_1", citeKeyFor(RefType.Ayah, "1", "1"))
        assertEquals("ref_al_ghazali", citeKeyFor(RefType.Book, " -- Al-Ghazali!"))
        assertEquals(60, citeKeyFor(RefType.Article, "x".repeat(80)).length)
    }
}
