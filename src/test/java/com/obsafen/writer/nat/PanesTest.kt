/*
 * Robolectric tests that launch the app through AppDriver, open the demo paper, switch to one
 * pane's tab and act on the screen as a user would. Each test checks both the text on screen and
 * the demo paper's file under filesDir. The private helpers hold the shared moves: open does the
 * navigation, enabled and reveal work on the semantics tree, and saved reads the file back. Saves
 * land after the screen changes, so file checks poll with waitUntil. The Sources search tests
 * choose their server through the writer.api system property, which the error test resets in
 * finally.
 */
package com.obsafen.writer.nat

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Sources, Arguments and Canvas panes, driven from MainActivity in the demo paper. */
@RunWith(RobolectricTestRunner::class)
class PanesTest {
    /**
     * Each call starts a fresh driver; the title must match the demo card's text exactly, or the
     * first click finds nothing.
     */
    private fun open(tab: String) = AppDriver.start().apply { click("Start here — a guided tour"); click(tab) }

    private fun AppDriver.enabled(text: String): Boolean {
        // The label node is usually a child of its button, so the walk climbs to the first
        // ancestor carrying OnClick.
        var n: SemanticsNode? = node(text)
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        // No clickable ancestor counts as not enabled, and so does a button marked Disabled.
        return n != null && SemanticsProperties.Disabled !in n.config
    }

    /** Scrolls the pane's list (the last vertical one) until [text] is composed. */
    private fun AppDriver.reveal(text: String, by: Float = 300f) {
        // Twenty steps of 300 px allow about 6000 px of travel; tests pass a negative by to scroll
        // back up to controls above.
        repeat(20) {
            idle()
            if (has(text)) return
            // The last node with a vertical scroll range is taken to be the pane's list; last
            // throws if there is none.
            nodes().last { SemanticsProperties.VerticalScrollAxisRange in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, by)
        }
        // The message lists every composed text, so a failure shows what was on screen instead.
        throw AssertionError("\"$text\" never shows: ${texts()}")
    }

    /** The demo paper as its file holds it (read directly: Store.load would sweep a save's temp file). */
    private fun AppDriver.saved(): Paper =
        Store.paperFromJson(JSONObject(File(activity.filesDir, "papers/demo.json").readText()))

    // A blank search does nothing; a search lists the server's works and one goes into works cited.
    @Test
    fun sourcesSearchAddsAResultToWorksCited() {
        val app = open("Sources")
        app.type(app.fields().first(), "   ")
        assertFalse(app.enabled("Search"))
        // Fires the keyboard's action directly, so the IME path is also checked against a blank
        // query, not only the disabled button.
        app.fields().first().config[SemanticsActions.OnImeAction].action!!()
        // The wait gives any search that did start time to finish, so the missing results are not
        // just a timing gap.
        app.idle(500)
        assertFalse(app.has("No results") || app.has("Results"))
        app.type(app.fields().first(), "hallaq")
        app.click("Search")
        app.waitUntil("results") { app.has("The Origins and Evolution of Islamic Law") }
        assertTrue(app.has("Hallaq · 1984 · International Journal of Middle East Studies"))
        app.click("Add to works cited")
        app.reveal("Hallaq 2005 — The Origins and Evolution of Islamic Law")
        // Three in works cited means the demo's two references plus the added one.
        assertTrue(app.has("In works cited") && app.has("Works cited · 3") && app.has("Hallaq 2005 — The Origins and Evolution of Islamic Law"))
        app.waitUntil("the save") { app.saved().library.any { it.key == "hallaq2005" } }
    }

    // A search the server fails, or a server that is gone, shows the failure's message.
    @Test
    fun sourcesSearchShowsServerErrors() {
        val app = open("Sources")
        val real = AppDriver.api
        // The server is started and stopped at once, which leaves a URL where nothing listens, so
        // the request is refused.
        val gone = ApiServer().run { start().also { stop() } }
        try {
            // Requests go under a path the running server does not serve, which yields the 404
            // message.
            System.setProperty("writer.api", "$real/missing")
            app.type(app.fields().first(), "hallaq")
            app.click("Search")
            app.waitUntil("the error") { app.has("OpenAlex search failed (404)") }
            System.setProperty("writer.api", gone)
            app.click("Search")
            app.waitUntil("the refusal") { app.has("refused") }
        } finally {
            // Restoring the property keeps later tests in the same JVM pointed at the working
            // server.
            System.setProperty("writer.api", real)
        }
    }

    // A reference typed by hand (Add waits for author and title); pasted BibTeX adds its titled entries.
    @Test
    fun sourcesByHandAndFromBibTeX() {
        val app = open("Sources")
        app.click("Add manually")
        assertFalse(app.enabled("Add"))
        app.type("Author", "Hodgson")
        // An author alone still leaves Add disabled, while the year is never needed to enable it.
        assertFalse(app.enabled("Add"))
        app.type("Title", "The Venture of Islam")
        app.type("Year", "1974")
        app.click("Add")
        app.click("Paste BibTeX")
        app.type("BibTeX", "@article{a1, title={One}, author={Alpha, A.}, year={2001}}\n" +
            "@book{b2, title = \"Two\", author = \"Beta, B. and Gamma, G.\"}\n@misc{c3, author={Nobody}}")
        // The button counts only the two titled entries; c3 has no title and is skipped.
        app.click("Add 2 references")
        app.idle()
        // Five is the demo's two, one typed by hand and two from BibTeX; b2 has no year, so it is
        // listed with 0.
        for (line in listOf("Works cited · 5", "Hodgson 1974 — The Venture of Islam", "Alpha 2001 — One", "Beta 0 — Two")) {
            assertTrue(line, app.has(line))
        }
    }

    // A linked .bib file adds the entries not yet cited; Refresh adds what was written to it later.
    @Test
    fun sourcesLinkedBibAndRefresh() {
        val app = open("Sources")
        val bib = File(app.activity.cacheDir, "library.bib")
        bib.writeText("@article{turing1950, title={Computing Machinery and Intelligence}, author={Turing}}\n" +
            "@book{asad1993, title={Genealogies of Religion}, author={Asad, Talal}, year={1993}}\n")
        app.click("Link BibTeX library")
        app.answerPicker(Uri.fromFile(bib))
        // Only one of the two entries counts as new, and the later total of four is the demo's two
        // plus asad1993 and asad2003, so turing1950 is treated as already cited.
        app.waitUntil("the import") { app.has("1 new from the linked .bib file.") }
        bib.appendText("@book{asad2003, title={Formations of the Secular}, author={Asad, Talal}, year={2003}}\n")
        // Refresh rereads the same linked file and picks up the entry appended after linking.
        app.click("Refresh")
        app.waitUntil("the refresh") { app.has("Asad 2003 — Formations of the Secular") }
        assertTrue(app.has("Works cited · 4") && app.has("Asad 1993 — Genealogies of Religion"))
    }

    // An argument is built (kind, pattern, bindings, premises, conclusion), checked as it changes, saved.
    @Test
    fun argumentBuiltCheckedAndSaved() {
        val app = open("Arguments")
        app.click("Modus tollens")
        app.type("P", "it rained")
        app.type("Q", "the street is wet")
        // With P and Q bound, the pattern's premises and conclusion show the typed text in place
        // of the variables.
        assertTrue(app.has("P1. it rained → the street is wet") && app.has("P2. ¬the street is wet") && app.has("∴ ¬it rained"))
        app.reveal("Valid form")
        app.reveal("Affirming the consequent", -300f)
        app.click("Affirming the consequent")
        app.reveal("Invalid form")
        app.reveal("Islamic evidentiary", -300f)
        app.click("Islamic evidentiary")
        app.reveal("Qiyās (analogy)", -300f)
        app.click("Qiyās (analogy)")
        // Qiyās reports an unbound ʿilla until Illa is typed, after which its verdict becomes
        // Defeasible.
        app.reveal("ʿIlla unbound")
        app.type("Illa", "intoxication")
        app.reveal("Defeasible")
        app.type("Premise 1", "Wine is forbidden")
        app.type("Premise 2", "Wine and date spirit share intoxication")
        app.type("Conclusion (therefore…)", "Date spirit is forbidden")
        app.click("Save argument")
        app.reveal("Qiyās (analogy) · Draft")
        // singleOrNull keeps the wait going until exactly one argument is in the file with the
        // binding.
        app.waitUntil("the save") { app.saved().arguments.singleOrNull()?.bindings?.get("Illa") == "intoxication" }
    }

    // Saved arguments are edited and updated, an edit cancelled, one inserted, related, graphed, deleted.
    @Test
    fun argumentsEditedRelatedInsertedAndDeleted() {
        val app = open("Arguments")
        // Two arguments share a premise; the second, concluding "it rained", is then related to
        // the first.
        for (c in listOf("the street is wet", "it rained")) {
            app.reveal("Premise 1")
            app.type("Premise 1", "Clouds gathered")
            app.type("Conclusion (therefore…)", c)
            app.click("Save argument")
        }
        app.reveal("∴ it rained")
        app.click("Relate…")
        app.click("supports “the street is wet”")
        app.reveal("→ supports “the street is wet”")
        app.click("Edit")
        app.reveal("Update argument", -300f)
        app.type("Conclusion (therefore…)", "it poured")
        app.click("Update argument")
        app.reveal("∴ it poured")
        // The update replaces the conclusion in the saved list rather than adding a second entry.
        assertFalse(app.has("∴ it rained"))
        app.click("Edit")
        app.reveal("Update argument", -300f)
        app.type("Clouds gathered", "Nothing happened")
        app.click("Cancel")
        // Cancel leaves edit mode without keeping the typed premise.
        assertTrue(app.has("Save argument") && !app.has("Nothing happened"))
        app.reveal("Show graph", -300f)
        app.click("Show graph")
        app.idle()
        // The graph numbers the arguments in the order they were saved.
        assertTrue(app.has("1. the street is wet") && app.has("2. it poured"))
        app.reveal("→ supports “the street is wet”")
        app.click("Insert here")
        app.click("Delete")
        // Deleting the argument that carries the relation leaves only the first argument in the
        // file.
        app.waitUntil("the deletion") { app.saved().arguments.map { it.conclusion } == listOf("the street is wet") }
        app.click("Write")
        app.idle()
        // The inserted argument appears in the Write pane as prose: the premise ends with a period
        // and the conclusion follows "Therefore, ".
        assertTrue(app.has("Clouds gathered.") && app.has("Therefore, it poured."))
    }

    // Cards are added, edited, linked, dragged, and removed with their links; the board is saved.
    @Test
    fun canvasCardsAddedEditedLinkedAndRemoved() {
        val app = open("Canvas")
        for ((text, date) in listOf("Hijra" to "622", "Badr" to "624", "Uhud" to "625")) {
            app.click("Add card")
            app.touch("")
            app.type("Card text", text)
            app.type("Date", date)
            app.click("OK")
        }
        // A one-second hold starts linking, and the next tap picks the target, giving the links
        // Hijra to Badr and Badr to Uhud.
        app.touch("Hijra", hold = 1000)
        assertTrue(app.has("Linking — tap the card to connect to"))
        app.touch("Badr")
        app.touch("Badr", hold = 1000)
        app.touch("Uhud")
        // The drag moves Uhud by 100 and 200 px, and the bounds check below expects the saved
        // position to move with it.
        app.touch("Uhud", dx = 100f, dy = 200f)
        app.waitUntil("the links") { app.saved().canvasLinks.size == 2 }
        val moved = app.saved().canvas.first { it.text == "Uhud" }
        assertTrue(moved.x > 400f && moved.y > 200f)
        app.touch("Badr")
        app.click("Remove")
        // Both links touch Badr, so removing that card leaves no links at all.
        app.waitUntil("the removal") { app.saved().canvasLinks.isEmpty() }
        assertEquals(listOf("Hijra", "Uhud"), app.saved().canvas.map { it.text })
    }

    // Cards imported from a CSV file, the timeline ordered by date, the paragraph order jumping to a block.
    @Test
    fun canvasCsvTimelineAndParagraphOrder() {
        val app = open("Canvas")
        val csv = File(app.activity.cacheDir, "cards.csv")
        // The blank line and the row with no text yield no cards, and the line without a date goes
        // under Undated.
        csv.writeText("\"Badr, the battle\",624\nHijra,622\n\nA note without a date\n,1999\n")
        app.click("Import CSV")
        app.answerPicker(Uri.fromFile(csv))
        app.click("Timeline")
        app.idle()
        assertEquals(listOf("622", "Hijra", "624", "Badr, the battle", "Undated", "A note without a date"),
            app.texts().dropWhile { it != "622" })
        app.click("Paragraph order")
        app.idle()
        app.click("What is proven here")
        app.idle()
        // Picking a block in Paragraph order focuses that block in the editor and offers Undo.
        assertTrue(app.has("Undo") && app.node("What is proven here").config.getOrNull(SemanticsProperties.Focused) == true)
    }
}
