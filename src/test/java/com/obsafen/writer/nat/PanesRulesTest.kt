package com.obsafen.writer.nat

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the Sources, Arguments and Canvas panes. */
@RunWith(RobolectricTestRunner::class)
class PanesRulesTest {
    // BibTeX: braced or quoted values, first author's surname, the year's digits, container order, @book; untitled skipped.
    @Test
    fun parseBibTeX() {
        val refs = parseBibTeX("""Preamble.
            @Book{hodgson1974, title = {The Venture of Islam}, author = {Hodgson, Marshall and Burke, E.},
              year = {c. 1974}, publisher = "Chicago"}
            @inproceedings{x2001 , title="On Ijtihad", booktitle={Proceedings}, publisher={Brill}, year = 2001}
            @article{untitled, author={Nobody}, title={ }}
            @misc{nokey title={Lost}}""")
        assertEquals(listOf(
            Reference("hodgson1974", "Hodgson", 1974, "The Venture of Islam", "Chicago", RefType.Book),
            Reference("x2001", "Anon", 0, "On Ijtihad", "Proceedings", RefType.Article),
        ), refs)
    }

    // Cite keys: the author's letters and digits plus the year; a taken key gets b, c…; no letters gives "ref".
    @Test
    fun keyFor() {
        val library = mutableListOf<Reference>()
        for (key in listOf("alfarsietal2021", "alfarsietal2021b", "alfarsietal2021c")) {
            assertEquals(key, Sources.keyFor("Al-Farsi et al.", 2021, library))
            library += Reference(key, "Al-Farsi", 2021, "T")
        }
        assertEquals("ref1999", Sources.keyFor("—", 1999, library))
    }

    // Search results: title, else display name, else "Untitled" (JSON nulls count as missing); one surname or "et al.".
    @Test
    fun parseResults() {
        val body = """{"results": [
            {"title": "T1", "publication_year": 1984, "authorships": [{"author": {"display_name": "Wael B. Hallaq"}}],
             "primary_location": {"source": {"display_name": "IJMES"}}},
            {"title": null, "display_name": "D2", "primary_location": {"source": null},
             "authorships": [{"author": {"display_name": "Ashish Vaswani"}}, {"author": {"display_name": "Noam Shazeer"}}]},
            {"title": "", "display_name": null, "authorships": [{"author": {"display_name": null}}]}]}"""
        assertEquals(listOf(
            Sources.Result("T1", 1984, "Hallaq", "IJMES"),
            Sources.Result("D2", 0, "Vaswani et al.", ""),
            Sources.Result("Untitled", 0, "Unknown", ""),
        ), Sources.parseResults(body))
        assertEquals(emptyList<Sources.Result>(), Sources.parseResults("{}"))
    }

    // The structural check: the pattern's verdict once the stated premises match it; qiyās needs its ʿilla first.
    @Test
    fun check() {
        fun label(id: String, premises: List<String> = listOf("", ""), illa: String? = null) =
            ArgumentCard("a", patternId = id, premises = premises, bindings = listOfNotNull(illa?.let { "Illa" to it }).toMap()).check().label
        assertEquals("Valid form", label("modus-ponens"))
        assertEquals("Invalid form", label("affirming-consequent", listOf("a", "b")))
        assertEquals("Defeasible", label("generalization", listOf("a")))
        assertEquals("Premise mismatch", label("modus-ponens", listOf("a", "")))
        assertEquals("ʿIlla unbound", label("qiyas", illa = " "))
        assertEquals("Premise mismatch", label("qiyas", listOf("a", "b", "c")))
        assertEquals("Defeasible", label("qiyas", illa = "intoxication"))
        assertEquals(ArgValidity.Unchecked, ArgumentCard("f", patternId = "freeform", premises = listOf("a")).check().level)
    }

    // Formal form fills the bound variables (unbound ones show their names); prose joins premises and conclusion.
    @Test
    fun formalFormAndProse() {
        assertEquals(FormalForm(
            listOf("wine carries ruling Hukm", "wine and Far share effective cause Illa"), "Far carries ruling Hukm",
            "{Asl} carries ruling {Hukm}; {Asl} and {Far} share effective cause {Illa} ⊢ {Far} carries ruling {Hukm}",
        ), ArgumentCard("q", patternId = "qiyas", bindings = mapOf("Asl" to " wine ", "Far" to " ")).formalForm())
        assertNull(ArgumentCard("f", patternId = "freeform").formalForm())
        val card = ArgumentCard("p", statement = " On wine ", conclusion = "The ruling holds (so Q.)",
            premises = listOf("Wine intoxicates.", "", "The Law forbids intoxicants", "Zayd agrees"))
        assertEquals(listOf("On wine.", "Wine intoxicates.", "Further, the Law forbids intoxicants.", "Further, Zayd agrees.",
            "Therefore, the ruling holds (so Q.)"), card.toProse())
    }

    // CSV: commas inside quotes stay, quotes go, cells are trimmed; a card per non-blank line with text, on a 4-wide grid.
    @Test
    fun csvLinesAndCards() {
        assertEquals(listOf("Badr, the battle", "624", ""), parseCsvLine("\"Badr, the battle\" , 624,"))
        assertEquals(listOf("say hi"), parseCsvLine("say \"\"hi"))
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "cards.csv").apply { writeText("a,1\n\n,2\nb\nc\nd\ne,5\n") }
        val cards = importCsvCards(app, Uri.fromFile(file), 10)
        assertEquals(listOf("a", "b", "c", "d", "e"), cards.map { it.text })
        assertEquals(listOf(Triple(40f, 40f, "1"), Triple(380f, 40f, ""), Triple(210f, 152f, "5")),
            listOf(cards[0], cards[1], cards[4]).map { Triple(it.x, it.y, it.date) })
        assertEquals(listOf("_10", "_12", "_13", "_14", "_15"), cards.map { it.id.takeLast(3) })
        assertEquals(emptyList<CanvasCard>(), importCsvCards(app, Uri.fromFile(File(app.cacheDir, "none.csv")), 0))
    }
}
