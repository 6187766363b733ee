package com.obsafen.writer.nat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Islamic sources sheet, opened from the editor's Insert menu on the demo paper, against
 *  the replacement server's data (stubs/server/api-data.json). */
@RunWith(RobolectricTestRunner::class)
class IslamicTest {
    private val focused = "Citations are objects"

    /** Opens the demo paper, focuses its first heading and opens the sheet on [tab]. */
    private fun open(tab: String = "قرآن"): AppDriver = AppDriver.start().apply {
        click("Start here — a guided tour")
        select(fields().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == focused }, TextRange(0))
        click("Insert")
        click("Islamic sources…")
        click(tab)
    }

    /** The editor's blocks, in order. */
    private fun AppDriver.blocks() = fields().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** The blocks right after the focused one. */
    private fun AppDriver.inserted(n: Int) = blocks().let { b -> b.subList(b.indexOf(focused) + 1, b.indexOf(focused) + 1 + n) }

    private fun AppDriver.enabled(text: String): Boolean {
        var n = node(text)
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        return SemanticsProperties.Disabled !in n.config
    }

    /** Undo takes the insert back out. */
    private fun AppDriver.undoes(text: String) {
        click("Undo")
        assertFalse(blocks().any { it.contains(text) })
        assertEquals(focused, blocks()[1])
    }

    // Ayah: the surah list, the translation picker, the range check on Insert, and the verse inserted
    // after the focused block (Arabic, then the translation with its reference), undone.
    @Test
    fun ayahInsertsVerseInChosenTranslation() {
        val app = open()
        val list = app.nodes().last { SemanticsActions.ScrollBy in it.config }
        while (!app.has("114.")) { list.config[SemanticsActions.ScrollBy].action!!(0f, 600f); app.idle(60) }
        assertTrue(app.texts().containsAll(listOf("114.", "An-Nas", "6 ayat")))
        while (!app.has("Al-Fatihah")) { list.config[SemanticsActions.ScrollBy].action!!(0f, -2000f); app.idle(60) }
        app.click("Al-Fatihah")
        app.type("Ayah", "8")
        assertFalse(app.enabled("Insert"))
        app.type("8", "1")
        assertTrue(app.enabled("Insert"))
        app.click("Saheeh International")
        app.click("M. Pickthall")
        app.click("Insert")
        app.waitUntil("the verse") { app.has("(Qur'an 1:1, Al-Fatihah)") }
        assertEquals(
            listOf("بِسْمِ ٱللَّهِ ٱلرَّحْمَـٰنِ ٱلرَّحِيمِ", "In the name of Allah, the Beneficent, the Merciful. (Qur'an 1:1, Al-Fatihah)"),
            app.inserted(2),
        )
        app.undoes("(Qur'an 1:1")
    }

    // Ayah: a server that doesn't answer leaves the paper alone and says why.
    @Test
    fun ayahShowsFailure() {
        val app = open()
        app.click("Al-Fatihah")
        app.type("Ayah", "1")
        val down = ApiServer()
        System.setProperty("writer.api", down.start())
        down.stop()
        try {
            app.click("Insert")
            app.waitUntil("the failure") { app.has("Connection refused") }
        } finally {
            System.setProperty("writer.api", AppDriver.api)
        }
        assertTrue(app.has("Choose another surah"))
        assertFalse(app.has("(Qur'an 1:1"))
    }

    // Hadith: a number beyond the collection is refused without a request (the server would say 404);
    // a graded report is verified, then inserted with its Arabic, citation and grading footnote, undone.
    @Test
    fun hadithVerifiesAndInsertsGradedReport() {
        val app = open("حديث")
        app.type("Hadith number (e.g. 732)", "9999")
        app.click("Verify")
        app.waitUntil("the range message") { app.has("Bukhari has 7563 reports in this edition.") }
        app.click("Sahih al-Bukhari — 7563 reports")
        app.click("Jamiʿ at-Tirmidhi — 3956 reports")
        app.type("9999", "1987")
        app.click("Verify")
        app.waitUntil("the report") { app.has("Al-Albani: Hasan") }
        assertTrue(app.has("Abu Dharr narrated"))
        app.click("Insert into paper & cite")
        val (arabic, english, note) = app.inserted(3)
        assertTrue(arabic.startsWith("اتَّقِ اللَّهَ"))
        assertTrue(english.startsWith("Abu Dharr narrated") && english.endsWith("good behavior.\" (Tirmidhi, 1987)"))
        assertEquals("†", note)
        app.undoes("Abu Dharr")
    }

    // Tafsir: the editions, the reason for an ayah out of range, a cut commentary noted and inserted
    // as a cited excerpt, undone.
    @Test
    fun tafsirFetchesAndInsertsCommentary() {
        val app = open("تفسير")
        app.waitUntil("the editions") { app.has("Explanatory Notes (en)") }
        app.click("Explanatory Notes (en)")
        assertTrue(app.has("تفسير الجلالين (ar)"))
        app.click("Explanatory Notes (en)")
        app.type("Surah", "1")
        app.type("Ayah", "8")
        app.click("Fetch")
        app.waitUntil("the reason") { app.has("Al-Fatihah has 7 ayat.") }
        app.type("1", "2")
        app.type("8", "255")
        app.click("Fetch")
        app.waitUntil("the commentary") { app.has("runs past 3500 characters") }
        app.click("Insert")
        val first = app.inserted(1).single()
        assertTrue(first.startsWith("This verse is known as the Verse of the Throne"))
        assertTrue(first.endsWith("[excerpt] (Explanatory Notes, 2:255)"))
        app.undoes("Verse of the Throne")
    }

    // Fatwa: a typed ruling with its provenance and the evidence ticked from the paper's library, undone;
    // under IEEE the evidence is numbered by library position.
    @Test
    fun fatwaInsertsRulingWithEvidence() {
        val app = open("فتوى")
        app.type("The question it answers", "May the ruling be cited?")
        app.type("The fatwā (the ruling itself)", "It may.")
        app.type("Issuer: who issued it (required)", "Dar al-Ifta")
        app.type("Fatwā no.", "12")
        val tick = app.nodes().first { SemanticsProperties.ToggleableState in it.config }
        tick.config[SemanticsActions.OnClick].action!!()
        app.idle()
        app.click("Insert as a fatwā")
        assertEquals(
            listOf("Question: May the ruling be cited?", "It may. (Dar al-Ifta, no. 12)", "Evidence: (Turing, 1950)"),
            app.inserted(3),
        )
        app.undoes("It may.")
        // Under a numeric style a ticked reference gets its library number, not its tick number.
        app.click("APA")
        app.type("Search 59 styles…", "ieee")
        app.click("IEEE")
        app.click("Insert")
        app.click("Islamic sources…")
        app.click("فتوى")
        app.type("The fatwā (the ruling itself)", "It may.")
        app.type("Issuer: who issued it (required)", "Dar al-Ifta")
        app.nodes().filter { SemanticsProperties.ToggleableState in it.config }[1].config[SemanticsActions.OnClick].action!!()
        app.idle()
        app.click("Insert as a fatwā")
        assertEquals(listOf("It may. (Dar al-Ifta)", "Evidence: [2]"), app.inserted(2))
    }
}
