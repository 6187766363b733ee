package com.obsafen.writer.nat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily as ComposeFontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The style, typeface and page-setup sheets and Settings' defaults, driven from MainActivity in the demo paper. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {
    private val demo = "Start here — a guided tour"

    /** The demo paper as saved on disk, once [done] holds for it. */
    private fun AppDriver.saved(done: (Paper) -> Boolean): Paper {
        var paper: Paper? = null
        // Read the file itself: Store.load would sweep the temp file of a save in progress.
        val file = File(activity.filesDir, "papers/demo.json")
        waitUntil("the demo paper saved") {
            paper = runCatching { Store.paperFromJson(JSONObject(file.readText())) }.getOrNull()
            paper?.let(done) == true
        }
        return paper!!
    }

    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /** Clicks the button whose text is [sign] after the last [label] (a number row's "−" or "+"; "Change"). */
    private fun AppDriver.press(label: String, sign: String) {
        val all = nodes()
        val row = all.indexOfLast { it.shows(label) }
        all.drop(row).first { it.shows(sign) }.parent!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Scrolls the open sheet's list until [text] shows. */
    private fun AppDriver.sheetScrollTo(text: String) {
        val list = nodes().last { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
        repeat(20) { if (!has(text)) { list.config[SemanticsActions.ScrollBy].action!!(0f, 300f); idle() } }
    }

    /** The font family the text [text] is laid out in. */
    private fun AppDriver.fontOf(text: String): ComposeFontFamily? {
        val results = mutableListOf<TextLayoutResult>()
        node(text).config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style.fontFamily
    }

    // The style chip opens the sheet; search narrows it or says nothing matches; a pick
    // sets the chip and the Typst bibliography style.
    @Test
    fun stylePickerSetsThePapersStyle() {
        val app = AppDriver.start()
        app.click(demo)
        app.click("APA")
        app.type("Search 59 styles…", "zzz")
        assertTrue(app.has("No style matches “zzz”."))
        app.type("zzz", "ieee")
        assertFalse(app.has("APA (American Psychological Association)"))
        app.click("IEEE")
        assertTrue(app.has("IEEE") && !app.has("APA") && !app.has("Search 59 styles…"))
        val paper = app.saved { it.styleId == "ieee" }
        assertTrue(paper.toTypst().contains("#bibliography(\"refs.bib\", style: \"ieee\")"))
    }

    // The typeface sheet searches, shows each name in its own face (asset faces, or the
    // group's generic family without files), and a pick sets the chip and Typst's text font.
    @Test
    fun fontPickerSetsThePapersTypeface() {
        val app = AppDriver.start()
        app.click(demo)
        app.click("TeX Gyre Termes")
        app.type("Search 101 families…", "zzz")
        assertTrue(app.has("No typeface matches “zzz”."))
        app.type("zzz", "New Computer")
        assertEquals(ComposeFontFamily.Serif, app.fontOf("New Computer Modern"))
        app.type("New Computer", "Alegreya")
        assertEquals(4, (app.fontOf("Alegreya") as? FontListFontFamily)?.fonts?.size)
        app.click("Alegreya")
        assertFalse(app.has("No typeface matches"))
        assertTrue(app.has("Alegreya"))
        val paper = app.saved { it.fontName == "Alegreya" }
        assertTrue(paper.toTypst().contains("#set text(font: \"Alegreya\", size: 11.0pt)"))
    }

    // Every row of the page sheet reaches the Typst preamble and survives a restart.
    @Test
    fun pageSetupReachesThePreambleAndSurvivesRestart() {
        var app = AppDriver.start()
        app.click(demo)
        app.click("A4")
        app.click("US Letter")
        app.click("Landscape")
        app.click("3 columns")
        app.press("Top", "+"); app.press("Right", "−"); app.press("Bottom", "+"); app.press("Left", "−")
        app.press("Gutter", "+")
        app.sheetScrollTo("Heading numbering")
        app.press("Body size", "+")
        app.click("Bold")
        app.click("Slight")
        app.click("Double")
        app.click("Tight")
        app.click("None")
        val preamble = """
            #set page(paper: "us-letter", margin: (top: 3.0cm, right: 2.0cm, bottom: 3.0cm, left: 2.0cm), flipped: true, columns: 3)
            #set columns(gutter: 24.0pt)
            #set text(font: "TeX Gyre Termes", size: 11.5pt, weight: "bold", tracking: 0.02em)
            #set par(justify: false, leading: 1.4em, spacing: 0.65em)
            """.trimIndent() + "\n"
        app.saved { it.page.toTypstPreamble(it.font) == preamble }
        app = app.restart()
        assertEquals(preamble, app.saved { true }.let { it.page.toTypstPreamble(it.font) })
        app.click(demo)
        assertTrue(app.has("US Letter"))
    }

    // Settings' default style and typeface pickers decide what a new paper starts with.
    @Test
    fun settingsDefaultsStartANewPaper() {
        val app = AppDriver.start()
        app.click("Settings")
        app.press("New papers start as", "Change")
        app.type("Search 59 styles…", "Vancouver (super")
        app.click("Vancouver (superscript)")
        app.click("Change")
        app.type("Search 101 families…", "Alegreya")
        app.click("Alegreya")
        assertTrue(app.has("Vancouver (superscript)") && app.has("Alegreya"))
        app.click("Close sheet")
        app.click("New paper")
        app.click("Untitled paper")
        assertTrue(app.has("Vancouver") && app.has("Alegreya"))
    }
}
