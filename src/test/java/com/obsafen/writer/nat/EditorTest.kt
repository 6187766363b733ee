package com.obsafen.writer.nat

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextRange
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The editor's jobs, driven from MainActivity on the demo paper. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private fun open() = AppDriver.start().apply { click("Start here — a guided tour") }

    private fun AppDriver.field(start: String): SemanticsNode =
        fields().last { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.startsWith(start) == true }

    private fun AppDriver.texts(of: String) = fields().map { it.config[SemanticsProperties.EditableText].text }.filter { it.startsWith(of) }

    /** Clicks the [n]th clickable node showing [text] (or any: 0 is the back icon, 1 the header menu). */
    private fun AppDriver.clickAt(n: Int, text: String? = null) {
        nodes().filter { SemanticsActions.OnClick in it.config && text in listOf(null, it.config.getOrNull(SemanticsProperties.Text)?.get(0)?.text) }
            .get(n).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun AppDriver.insert(what: String) { click("Insert"); click(what) }

    /** The demo paper as autosave last wrote it, once [check] holds. */
    private fun AppDriver.saved(check: (Paper) -> Boolean): Paper {
        val file = File(activity.filesDir, "papers/demo.json")
        var paper: Paper? = null
        idle(600) // autosave waits for edits to settle
        waitUntil("the paper saved") {
            runCatching { Store.paperFromJson(JSONObject(file.readText())) }.getOrNull()?.also { paper = it }?.let(check) == true
        }
        return paper!!
    }

    // The header, the daily checkpoint, the history sheet, back to the library.
    @Test
    fun opensWithHeaderAndCheckpoint() {
        val app = open()
        listOf("APA", "TeX Gyre Termes", "A4", "102 words").forEach { assertTrue(it, app.has(it)) }
        val points = File(app.activity.filesDir, "checkpoints/demo.json")
        app.waitUntil("daily checkpoint") { points.exists() && points.readText().contains("auto-daily") }
        app.clickAt(0)
        assertTrue(app.has("New paper"))
        app.click("Start here — a guided tour")
        app.clickAt(1)
        app.click("Version history…")
        app.waitUntil("the daily point listed") { app.has("· 102 words") }
        app.finish()
    }

    // Typing changes the block and the word count; Enter splits; Backspace at the start joins.
    @Test
    fun typeSplitAndJoin() {
        val app = open()
        app.type(app.field("This is the native"), "One two three")
        assertTrue(app.has("82 words"))
        app.type(app.field("One two"), "One two\nthree")
        assertEquals(listOf("One two"), app.texts("One"))
        assertEquals(listOf("three"), app.texts("three"))
        app.select(app.field("three"), TextRange(0))
        app.key(KeyEvent.KEYCODE_DEL)
        assertEquals(listOf("One twothree"), app.texts("One"))
        // Deleting the citation's last character takes the whole citation.
        app.type(app.field("A citation"), app.texts("A citation")[0].replace("1950)", "1950"))
        assertTrue(app.has("half-delete:  is one"))
        app.saved { it.blocks[0].plain() == "One twothree" && it.blocks[1].kind == BlockKind.Heading1 }
        app.finish()
    }

    // Bold and italic apply to the selection only; a second press takes the mark off.
    @Test
    fun boldAndItalicOverSelection() {
        val app = open()
        app.select(app.field("Marks on"), TextRange(0, 5))
        app.click("B")
        app.select(app.field("Marks on"), TextRange(6, 8))
        app.click("I")
        val spans = app.saved { it.blocks[6].spans.size > 1 }.blocks[6].spans
        assertEquals(Span.Text("Marks", Marks(bold = true)), spans[0])
        assertEquals(Span.Text("on", Marks(italic = true)), spans[2])
        app.select(app.field("Marks on"), TextRange(0, 5))
        app.click("B")
        app.saved { it.blocks[6].spans[0] == Span.Text("Marks ") }
        app.finish()
    }

    // Undo and redo step through typing; a table's cells survive the undo.
    @Test
    fun undoRedoKeepsTable() {
        val app = open()
        app.select(app.field("This is"), TextRange(0))
        app.insert("Table")
        app.type(app.fields()[1], "cell")
        app.type(app.field("Citations"), "Claims")
        app.click("Undo")
        assertEquals(listOf("Citations are objects"), app.texts("Citations"))
        assertEquals("cell", app.fields()[1].config[SemanticsProperties.EditableText].text)
        app.click("Redo")
        assertEquals(listOf("Claims"), app.texts("Claims"))
        app.finish()
    }

    // The block sheet turns a block into another kind, moves, duplicates and deletes it.
    @Test
    fun blockSheetActions() {
        val app = open()
        app.select(app.field("Inline atoms"), TextRange(0))
        app.click("¶/H"); app.click("Heading 2")
        app.click("¶/H"); app.click("Move up")
        app.click("¶/H"); app.click("Duplicate")
        app.select(app.field("Marks on"), TextRange(0))
        app.click("¶/H"); app.click("Delete")
        app.click("¶/H"); app.click("Move down")
        val blocks = app.saved { it.blocks.size == 8 && it.blocks[4].kind == BlockKind.Heading2 }.blocks
        assertEquals(
            listOf("Inline atoms", "Inline atoms", "Enter splits", "Block structure"),
            blocks.drop(4).map { it.plain().substringBefore(":").substringBefore(" a block") },
        )
        app.finish()
    }

    // A figure from the image picker, its caption, width − / +, removing it and undoing that.
    @Test
    fun figureFromPicker() {
        val app = open()
        val png = File(app.activity.cacheDir, "plot.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.select(app.field("This is"), TextRange(0))
        app.insert("Figure…")
        assertEquals(Intent.ACTION_GET_CONTENT, app.answerPicker(Uri.fromFile(png)).action)
        app.waitUntil("the figure") { app.has("80%") }
        app.click("+"); app.click("+"); app.click("−")
        app.type("Caption…", "A plot")
        val figure = app.saved { it.blocks[1].figure?.caption == "A plot" }.blocks[1].figure!!
        assertEquals(90, figure.widthPercent)
        assertTrue(File(app.activity.filesDir, "images/${figure.file}").exists())
        // Backspace at the start of the block below the figure leaves both as they are.
        app.select(app.field("Citations"), TextRange(0))
        app.key(KeyEvent.KEYCODE_DEL)
        assertTrue(app.has("Citations are objects") && app.has("90%"))
        app.click("Remove")
        assertFalse(app.has("90%"))
        // Undo after autosave has run brings the figure back with its image file intact.
        app.saved { it.blocks[1].figure == null }
        app.click("Undo")
        app.saved { it.blocks[1].figure == figure }
        assertTrue(File(app.activity.filesDir, "images/${figure.file}").exists())
        assertTrue(app.has("90%") && !app.has("Image missing"))
        app.finish()
    }

    // A table's cells and caption, + Row, + Column, and removing it.
    @Test
    fun tableEditing() {
        val app = open()
        app.select(app.field("This is"), TextRange(0))
        app.insert("Table")
        app.type(app.fields()[1], "Name")
        app.type(app.fields()[4], "Ali")
        app.type("Caption…", "People")
        app.click("+ Row"); app.click("+ Column")
        val table = app.saved { it.blocks[1].table?.cols == 3 }.blocks[1].table!!
        assertEquals(TableData(3, 3, listOf("Name", "", "", "", "Ali", "", "", "", ""), caption = "People"), table)
        app.click("Remove")
        app.saved { it.blocks.none { b -> b.kind == BlockKind.Table } }
        app.finish()
    }

    // A math block, a page break and a table of contents go in after the block the writer is in.
    @Test
    fun mathBreakAndContents() {
        val app = open()
        app.select(app.field("This is"), TextRange(0))
        app.insert("Table of contents")
        app.insert("Page break")
        app.insert("Math block")
        app.type("TeX formula…", "E = mc^2")
        assertTrue(app.has("— Page break —") && app.has("— Table of contents —"))
        val kinds = app.saved { it.blocks[3].plain() == "E = mc^2" }.blocks.take(4).map { it.kind }
        assertEquals(listOf(BlockKind.Body, BlockKind.Toc, BlockKind.PageBreak, BlockKind.MathBlock), kinds)
        app.finish()
    }

    // A citation from the library, a footnote and inline math at the cursor; each atom edits.
    @Test
    fun atomsInsertAndEdit() {
        val app = open()
        app.select(app.field("Block structure"), TextRange(5))
        app.insert("Citation…")
        app.click("Politics of Piety", partial = true)
        app.type(app.fields().last(), "12")
        app.click("Done")
        app.insert("Footnote")
        app.type(app.fields().last(), "A note")
        app.click("Done")
        app.insert("Inline math")
        app.type(app.fields().last(), "x^2")
        app.click("Done")
        // The cursor set inside the demo's citation opens it for a supplement.
        app.select(app.field("A citation"), TextRange(48))
        assertTrue(app.has("Page or supplement"))
        app.type(app.fields().last(), "10")
        app.click("Done")
        assertTrue(app.has("Block(Ismail, 2006, 12)†\$x^2\$ structure"))
        val paper = app.saved { it.blocks[2].spans[1] != Span.Citation("turing1950", "(Turing, 1950)") }
        assertEquals(listOf(Span.Footnote("A note"), Span.Math("x^2")), paper.blocks[4].spans.subList(2, 4))
        assertEquals("10", (paper.blocks[2].spans[1] as Span.Citation).supplement)
        app.finish()
    }

    /** Makes block 0 long enough that the rest of the paper is off screen. */
    private fun AppDriver.longOpening() {
        type(field("This is"), "word ".repeat(400))
    }

    // Find lists the matching blocks; next and previous scroll to them.
    @Test
    fun findScrollsToMatches() {
        val app = open()
        app.longOpening()
        app.click("Find")
        app.type("Find in the paper", "backspace")
        assertTrue(app.has("1 / 2"))
        assertFalse(app.has("joins it back"))
        app.click("▼")
        assertTrue(app.has("2 / 2") && app.has("joins it back"))
        app.click("▲")
        assertTrue(app.has("1 / 2") && app.has("half-delete"))
        app.finish()
    }

    // The dictation sheet explains and opens its two links.
    @Test
    fun dictationLinks() {
        val app = open()
        for ((button, url) in listOf("Play Store" to "play.google.com", "Website" to "wisprflow.ai")) {
            app.click("Dictate")
            assertTrue(app.has("Talk instead of typing"))
            app.click(button)
            val started = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertTrue(started.dataString!!.contains(url))
        }
        app.finish()
    }

    // The outline with word counts; a tap jumps to the block; ▲ / ▼ move the row's own section.
    @Test
    fun structureJumpsAndMoves() {
        val app = open()
        for (heading in listOf("Citations are", "What is proven")) {
            app.select(app.field(heading), TextRange(0))
            app.click("¶/H"); app.click("Heading 2")
        }
        app.longOpening()
        app.click("Structure")
        assertTrue(app.has("30w") && app.has("42w"))
        // ▲ on the last row moves its own section (5 blocks) above the one before it.
        app.clickAt(2, "▲")
        app.saved { it.blocks[1].plain() == "What is proven here" && it.blocks[6].plain() == "Citations are objects" }
        app.clickAt(1, "▼")
        app.saved { it.blocks[1].plain() == "Citations are objects" }
        app.click("What is proven here")
        assertTrue(app.has("Undo") && app.has("What is proven here"))
        app.finish()
    }
}
