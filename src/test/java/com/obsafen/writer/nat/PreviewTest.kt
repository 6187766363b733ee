package com.obsafen.writer.nat

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextRange
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Preview and exports (and Settings' About), driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private val demo = "Start here — a guided tour"
    private val out: File get() = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!

    /** Opens the editor header's ⋮ menu (the second icon-only button, after Back) and picks [item]. */
    private fun AppDriver.menu(item: String) {
        fun SemanticsNode.silent(): Boolean = SemanticsProperties.Text !in config &&
            SemanticsProperties.ContentDescription !in config && children.all { it.silent() }
        nodes().filter { SemanticsActions.OnClick in it.config && it.silent() }[1].config[SemanticsActions.OnClick].action!!()
        idle()
        click(item)
    }

    /** Answers the save panel the export opens with [name] in the test's folder; returns what was written. */
    private fun AppDriver.save(name: String): File {
        waitUntil("the save panel") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val file = File(out, name).apply { delete() }
        answerPicker(Uri.fromFile(file))
        waitUntil("$name written") { file.length() > 0 }
        return file
    }

    private fun openDemo(): AppDriver = AppDriver.start().apply { click(demo) }

    // The Preview pane shows the PDF's pages; after an edit (a page break) two, with "2 / 2".
    @Test
    fun previewShowsThePagesAndFollowsEdits() {
        val app = openDemo()
        app.click("Preview")
        app.waitUntil("page 1 drawn") { app.has("Page 1") }
        assertFalse(app.has("2 / "))
        app.click("Write")
        app.click("Insert")
        app.click("Page break")
        app.click("Preview")
        app.waitUntil("two pages") { app.has("2 / 2") }
        app.finish()
    }

    // When Typst fails (a citation of a key the library lacks): the Preview pane says so and why;
    // the PDF export notes it and saves the Markdown in the app's documents folder.
    @Test
    fun typstFailureIsShownAndTheExportFallsBack() {
        val backup = File(out, "dangling.json").apply {
            writeText(
                """{"papers":[{"id":"dangling","title":"Dangling","docJson":{"type":"doc","content":[{"type":"paragraph",
                "content":[{"type":"text","text":"As shown by "},{"type":"citation","attrs":{"key":"ghost1999"}}]}]}}]}""",
            )
        }
        val app = AppDriver.start()
        app.click("Import backup")
        app.answerPicker(Uri.fromFile(backup))
        app.waitUntil("the imported paper") { app.has("Dangling") }
        app.click("Dangling")
        app.click("Preview")
        app.waitUntil("the failure") { app.has("Typst could not build this") }
        assertTrue(app.has("label `<ghost1999>` does not exist"))
        app.menu("Export formatted PDF")
        app.waitUntil("the note") { app.has("Couldn't build PDF → saved .md") }
        val md = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Dangling.md")
        assertTrue(md.readText().contains("As shown by [@ghost1999]"))
        app.finish()
    }

    // The .bib export writes the paper's references as BibTeX, named after the paper.
    @Test
    fun exportBibWritesTheReferences() {
        val app = openDemo()
        app.menu("Export bibliographic project (.bib)")
        val asked = shadowOf(app.activity).peekNextStartedActivityForResult().intent
        assertEquals("$demo.bib", asked.getStringExtra(Intent.EXTRA_TITLE))
        val bib = app.save("demo.bib").readText()
        assertTrue(bib, bib.contains("@article{turing1950,") && bib.contains("title = {Politics of Piety}"))
        app.finish()
    }

    // The Markdown manuscript heals citations under the paper's style; another style, other markers.
    @Test
    fun exportMarkdownHealsUnderTheStyle() {
        val app = openDemo()
        app.menu("Export manuscript for peer review (Markdown)")
        val apa = app.save("apa.md").readText()
        assertTrue(apa, apa.startsWith("# $demo") && apa.contains("half-delete: (Turing, 1950) is one"))
        app.click("APA")
        app.click("Chicago (notes–bibliography)")
        app.menu("Export manuscript for peer review (Markdown)")
        val notes = app.save("notes.md").readText()
        assertTrue(notes, notes.contains("half-delete: ¹ is one") && notes.contains("- ¹ Turing (1950). *Computing Machinery and Intelligence*."))
        app.finish()
    }

    // The formatted PDF export writes a PDF typeset from the paper.
    @Test
    fun exportPdfWritesThePaper() {
        val app = openDemo()
        app.menu("Export formatted PDF")
        val pdf = app.save("demo.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Citations are objects"))
        app.finish()
    }

    // The page-referenced export lists, per reference, the pages the paper cites it at.
    @Test
    fun exportRefMdListsThePages() {
        val app = openDemo()
        app.select(app.fields().first(), TextRange(4))
        app.click("Insert")
        app.click("Citation…")
        app.click("(Ismail, 2006) Politics of Piety")
        app.type(app.fields().last(), "12–14")
        app.click("Done")
        app.menu("Export page-referenced (.ref.md)")
        val md = app.save("demo.ref.md").readText()
        assertTrue(md, md.contains("This(Ismail, 2006, 12–14) is the native editor"))
        assertTrue(md, md.contains("- (Ismail, 2006) *Politics of Piety*: 12–14\n"))
        assertTrue(md, md.contains("- (Turing, 1950) *Computing Machinery and Intelligence*: no page given\n"))
        app.finish()
    }

    // A paper without references exports neither, and says why.
    @Test
    fun noReferencesNoExport() {
        val app = AppDriver.start()
        app.click("New paper")
        app.click("Untitled paper")
        for (item in listOf("Export bibliographic project (.bib)", "Export page-referenced (.ref.md)")) {
            ShadowToast.reset()
            app.menu(item)
            assertEquals("No references to export", ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(app.activity).peekNextStartedActivityForResult())
        app.finish()
    }

    // Settings' About names the engine, here the stand-in.
    @Test
    fun aboutNamesTheEngine() {
        val app = AppDriver.start()
        app.click("Settings")
        assertTrue(app.has("Typst engine") && app.has("stand-in engine"))
        app.finish()
    }
}
