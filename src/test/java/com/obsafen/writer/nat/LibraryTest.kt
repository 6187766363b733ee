package com.obsafen.writer.nat

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The library's jobs, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val files: File get() = RuntimeEnvironment.getApplication().filesDir
    private val demo = "Start here — a guided tour"

    private fun saved(id: String) = File(files, "papers/$id.json")

    private fun SemanticsNode.strings() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    /** Clicks [n] or its nearest clickable ancestor. */
    private fun AppDriver.tap(n: SemanticsNode) {
        var c: SemanticsNode? = n
        while (c != null && SemanticsActions.OnClick !in c.config) c = c.parent
        c!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Opens the only card's ⋮ menu and picks [item]. */
    private fun AppDriver.cardMenu(item: String) {
        click("⋮")
        click(item)
    }

    /** Clicks the header button on the row of [title] that lies furthest to one side (the ⋮ menu or back). */
    private fun AppDriver.header(title: String, menu: Boolean) {
        val row = node(title).boundsInRoot
        val buttons = nodes().filter {
            SemanticsActions.OnClick in it.config && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top
        }
        tap(if (menu) buttons.maxBy { it.boundsInRoot.right } else buttons.minBy { it.boundsInRoot.left })
    }

    /** Types [text] into the editor's block that shows [old]. */
    private fun AppDriver.edit(old: String, text: String) =
        type(fields().first { f -> f.config.getOrNull(SemanticsProperties.EditableText)?.text?.startsWith(old) == true }, text)

    /** Answers the save/open panel once the app has started it. */
    private fun AppDriver.pick(file: File) {
        waitUntil("the system picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answerPicker(Uri.fromFile(file))
    }

    // A first launch shows the demo card (title, excerpt, meta) and saves it in the v2 layout.
    @Test
    fun firstLaunchShowsTheDemoCard() {
        val app = AppDriver.start()
        assertTrue(app.has(demo) && app.has("This is the native editor.") && app.has("102 words · 2 refs · APA"))
        val index = File(files, "papers/index.json")
        app.waitUntil("the demo paper saved") { index.exists() && index.readText().contains("\"demo\"") }
        assertTrue(saved("demo").exists())
        app.finish()
    }

    // New paper starts with the default style and typeface that Settings chose.
    @Test
    fun newPaperTakesTheDefaults() {
        Prefs.setDefaultStyle(RuntimeEnvironment.getApplication(), "mla")
        Prefs.setDefaultFont(RuntimeEnvironment.getApplication(), "EB Garamond")
        val app = AppDriver.start()
        app.click("New paper")
        assertTrue(app.has("Untitled paper") && app.has("0 words · MLA") && app.has("2 papers on this device."))
        val index = File(files, "papers/index.json")
        app.waitUntil("the new paper saved") { index.exists() && JSONObject(index.readText()).getJSONArray("order").length() == 2 }
        val id = JSONObject(index.readText()).getJSONArray("order").getString(0)
        assertEquals("EB Garamond", JSONObject(saved(id).readText()).getString("fontName"))
        app.finish()
    }

    // The search field shows above three papers, filters by title or text, and says when nothing matches.
    @Test
    fun searchFiltersPapers() {
        val app = AppDriver.start()
        repeat(2) { app.click("New paper") }
        assertFalse(app.fields().isNotEmpty())
        app.click("New paper")
        app.type("Search titles and text", "native editor")
        assertTrue(app.has(demo) && !app.has("Untitled paper"))
        app.type(app.fields().single(), "zzz")
        assertTrue(app.has("No paper matches “zzz”.") && !app.has(demo))
        app.finish()
    }

    // Rename from the card's menu and from the editor's menu; the saved file follows.
    @Test
    fun renameFromCardAndEditor() {
        val app = AppDriver.start()
        app.cardMenu("Rename")
        app.type(app.fields().last(), "Lit review")
        app.click("Rename")
        assertTrue(app.has("Lit review"))
        app.click("Lit review")
        app.header("Lit review", menu = true)
        app.click("Rename…")
        app.type(app.fields().last(), "Final draft")
        app.click("Rename")
        assertTrue(app.has("Final draft"))
        app.waitUntil("the title saved") { saved("demo").readText().contains("Final draft") }
        app.finish()
    }

    // Delete asks first, removes the file and checkpoints, says so, and the empty library stays empty.
    @Test
    fun deleteRemovesPaperAndHistory() {
        val app = AppDriver.start()
        app.click(demo)
        val history = File(files, "checkpoints/demo.json")
        app.waitUntil("the daily checkpoint") { history.exists() }
        app.header(demo, menu = false)
        app.cardMenu("Delete")
        assertTrue(app.has("Delete this paper?"))
        app.click("Delete")
        assertTrue(app.has("Deleted \"$demo\"") && app.has("No papers yet — tap New paper to start one."))
        assertFalse(saved("demo").exists() || history.exists())
        app.waitUntil("the empty index") { File(files, "papers/index.json").readText().contains("[]") }
        val again = app.restart()
        assertTrue(again.has("No papers yet"))
        again.finish()
    }

    // A v1 library migrates to v2, unused figures go, and an edit survives a restart.
    @Test
    fun autosaveMigratesAndReloads() {
        val figure = File(files, "images/fig-1.png").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1)) }
        val unused = File(files, "images/fig-2.png").apply { writeBytes(byteArrayOf(2)) }
        val old = Paper("v1", "Old notes", listOf(Block(BlockKind.Body, listOf(Span.Text("Kept from v1."))),
            Block(BlockKind.Figure, figure = FigureData("fig-1.png"))))
        val v1 = File(files, "papers.json").apply { writeText(JSONObject().put("papers", JSONArray().put(Store.paperToJson(old))).toString()) }
        val app = AppDriver.start()
        assertTrue(app.has("Old notes"))
        app.waitUntil("the v2 layout") { saved("v1").exists() && !v1.exists() && !unused.exists() }
        assertTrue(figure.exists())
        app.click("Old notes")
        app.edit("Kept from v1.", "Edited after migrating.")
        app.waitUntil("the edit saved") { saved("v1").readText().contains("Edited after migrating.") }
        val again = app.restart()
        assertTrue(again.has("Edited after migrating."))
        again.finish()
    }

    // Export writes a JSON backup through the save panel and reports the count.
    @Test
    fun exportBackup() {
        val out = File(files, "backup.json")
        val app = AppDriver.start()
        app.click("Export backup")
        app.pick(out)
        app.waitUntil("the export notice") { app.has("Exported 1 paper") }
        val paper = JSONObject(out.readText()).getJSONArray("papers").getJSONObject(0)
        assertEquals("demo", paper.getString("id"))
        assertEquals("doc", paper.getJSONObject("docJson").getString("type"))
        app.finish()
    }

    // Import a TipTap backup (same id replaces, new id adds) and refuse a file that is not a backup.
    @Test
    fun importBackup() {
        val text = { t: String -> """{"type":"text","text":"$t"}""" }
        val doc = """{"type":"doc","content":[{"type":"heading","attrs":{"level":1},"content":[${text("Method")}]},
            {"type":"paragraph","content":[${text("As argued ")},{"type":"citation","attrs":{"key":"smith2019"}}]},
            {"type":"bullet_list","content":[{"type":"list_item","content":[{"type":"paragraph","content":[${text("first point")}]}]}]},
            {"type":"callout","content":[{"type":"paragraph","content":[${text("Mind the gap")}]}]}]}"""
        val backup = File(files, "in.json").apply {
            writeText("""{"papers":[{"id":"demo","title":"Tour, replaced","typstContent":"Plain words here"},
                {"id":"tt","title":"From the web editor","docJson":$doc,"library":[{"authors":["Smith, J."],"year":2019}]}]}""")
        }
        val app = AppDriver.start()
        app.click("Import backup")
        app.pick(backup)
        assertTrue(app.has("Imported 1 paper, updated 1 already here") && app.has("Tour, replaced") && !app.has(demo))
        assertTrue(app.has("Method") && app.has("10 words · 1 refs · APA"))
        app.click("Import backup")
        app.pick(File(files, "notes.txt").apply { writeText("just notes") })
        assertTrue(app.has("That file isn't a Quillstack backup"))
        app.finish()
    }

    // The guide sheet opens and tells what the screens do.
    @Test
    fun guideOpens() {
        val app = AppDriver.start()
        app.click("Guide")
        assertTrue(app.has("Enter and Backspace"))
        app.finish()
    }

    // The theme, default style and typeface change in Settings and persist; storage and About show.
    @Test
    fun settingsPersist() {
        val app = AppDriver.start()
        app.click("Settings")
        assertTrue(app.has("1 papers") && app.has("Typst engine") && app.has("Figures and history"))
        app.click("Dark")
        assertTrue(Theme.dark)
        app.tap(app.nodes().first { it.strings().contains("Change") })
        app.click("MLA (Modern Language Association)")
        assertTrue(app.has("MLA (Modern Language Association)"))
        app.click("Change")
        app.click("Alegreya")
        val again = app.restart()
        assertTrue(Theme.dark)
        again.click("Settings")
        assertTrue(again.has("MLA (Modern Language Association)") && again.has("Alegreya"))
        again.finish()
    }

    // History from the editor's menu saves a named point, restores one (the pre-restore point appears), deletes one.
    @Test
    fun versionHistory() {
        val app = AppDriver.start()
        app.click(demo)
        app.waitUntil("the daily checkpoint") { File(files, "checkpoints/demo.json").exists() }
        app.edit("This is the native editor.", "A rewritten opening.")
        app.header(demo, menu = true)
        app.click("Version history…")
        app.click("Save now")
        app.type("Name (optional)", "milestone")
        app.click("Save")
        app.waitUntil("the named point") { app.has("milestone") }
        app.click("Checkpoint")
        app.click("Restore")
        app.waitUntil("the restore") { app.has("This is the native editor.") }
        app.header(demo, menu = true)
        app.click("Version history…")
        app.waitUntil("three points") { app.texts().count { it == "Checkpoint" } == 2 && app.has("milestone") }
        app.longClick("milestone")
        app.waitUntil("the point deleted") { !app.has("milestone") }
        app.finish()
    }
}
