package com.obsafen.writer.nat

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the library's jobs rest on: Store's load order, migration and writes, backups, checkpoint pruning. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val files = context.filesDir

    private fun paper(id: String) = Paper(id, "Paper $id", listOf(Block(BlockKind.Body, listOf(Span.Text(id)))))
    private fun json(id: String) = Store.paperToJson(paper(id)).toString()

    // Load: null on a first launch; the v1 file (a bad entry skipped) until a save replaces it; then the index
    // order, then files it missed, without broken files; a temp file beside its file is swept, one whose file
    // a failed rename deleted takes its place; the v1 file is not read again.
    @Test
    fun storeLoadOrderAndMigration() {
        assertNull(Store.load(context))
        val v1 = File(files, "papers.json").apply { writeText("""{"papers":[${json("old1")},"not a paper"]}""") }
        val migrated = Store.load(context)!!
        assertEquals(listOf("old1"), migrated.map { it.id })
        runBlocking { Store.save(context, migrated) }
        assertFalse(v1.exists())
        v1.writeText("""{"papers":[${json("stale")}]}""")
        val dir = File(files, "papers")
        File(dir, "index.json").writeText("""{"version":2,"order":["b","c","a","x"]}""")
        for (id in listOf("a", "b")) File(dir, "$id.json").writeText(json(id))
        File(dir, "broken.json").writeText("{ not json")
        File(dir, "a.json.tmp").writeText("{ half")
        File(dir, "c.json.tmp").writeText(json("c"))
        val loaded = Store.load(context)!!
        assertEquals(listOf("b", "c", "a", "old1"), loaded.map { it.id })
        assertFalse(File(dir, "a.json.tmp").exists() || File(dir, "c.json.tmp").exists())
        // Saving writes a marks-only edit and drops the files no paper owns.
        loaded[0].blocks[0].spans[0] = Span.Text("b", Marks(bold = true))
        runBlocking { Store.save(context, loaded) }
        assertTrue(File(dir, "b.json").readText().contains("\"b\":true"))
        assertFalse(File(dir, "broken.json").exists() || v1.exists())
    }

    // A paper whose write fails is written by the next save, and the v1 file stays until every write succeeds.
    @Test
    fun failedWriteIsRetried() {
        val v1 = File(files, "papers.json").apply { writeText("""{"papers":[${json("blocked")}]}""") }
        val papers = Store.load(context)!!
        val saved = File(files, "papers/blocked.json")
        val obstacle = File(files, "papers/blocked.json.tmp").apply { mkdirs() }
        runBlocking { Store.save(context, papers) }
        assertTrue(v1.exists() && !saved.exists())
        obstacle.delete()
        runBlocking { Store.save(context, papers) }
        assertTrue(saved.exists() && !v1.exists())
    }

    private fun import(text: String): Result<List<Paper>> =
        Store.importBackup(context, Uri.fromFile(File(files, "b.json").apply { writeText(text) }))

    // docJson: heading levels, bold/italic marks (others dropped), citation labels from the node or the library,
    // both list kinds, blockquotes walked, callout paragraphs; without docJson the plain text is one body block.
    @Test
    fun importTranslatesDocJson() {
        fun text(t: String, vararg marks: String) =
            """{"type":"text","text":"$t","marks":[${marks.joinToString(",") { """{"type":"$it"}""" }}]}"""
        fun node(type: String, vararg content: String, attrs: String = "{}") =
            """{"type":"$type","attrs":$attrs,"content":[${content.joinToString(",")}]}"""
        val doc = node("doc", node("heading", text("One"), attrs = """{"level":1}"""), node("heading", text("Deep"), attrs = """{"level":3}"""),
            node("paragraph", text("bold", "strong"), text("both", "strong", "em"), text("link", "link"),
                node("citation", attrs = """{"key":"müller2001"}"""), node("citation", attrs = """{"key":"zz","label":"(Zed)"}""")),
            node("ordered_list", node("list_item", node("paragraph", text("first")))),
            node("blockquote", node("paragraph", text("quoted"))),
            node("callout", node("paragraph", text("note")), node("bullet_list", node("list_item", node("paragraph", text("inside"))))))
        val papers = import("""{"papers":[{"id":"t","docJson":$doc,"library":[{"authors":["Müller, K."],"year":2001}]},
            {"id":"p","typstContent":"Plain only"}]}""").getOrThrow()
        val blocks = papers[0].blocks
        assertEquals(listOf(BlockKind.Heading1, BlockKind.Heading2, BlockKind.Body, BlockKind.Bullet, BlockKind.Body,
            BlockKind.Callout, BlockKind.Bullet), blocks.map { it.kind })
        assertEquals(listOf(Span.Text("bold", Marks(true, false)), Span.Text("both", Marks(true, true)), Span.Text("link"),
            Span.Citation("müller2001", "(Müller, 2001)"), Span.Citation("zz", "(Zed)")), blocks[2].spans.toList())
        assertEquals("Untitled", papers[0].title)
        assertEquals(listOf("Plain only"), papers[1].blocks.map { it.plain() })
    }

    // A file that is not JSON, JSON without papers, an empty backup and a missing file each fail with their message.
    @Test
    fun importErrorPaths() {
        assertTrue(import("hello").exceptionOrNull()!!.message!!.startsWith("That file isn't a Quillstack backup"))
        assertEquals("that file has no papers in it", import("{}").exceptionOrNull()!!.message)
        assertEquals("that backup had no papers in it", import("""{"papers":[]}""").exceptionOrNull()!!.message)
        assertTrue(Store.importBackup(context, Uri.fromFile(File(files, "gone.json"))).isFailure)
    }

    // The backup's CSL data types each reference by its kind, so an importer formats a book or a hadith as such.
    @Test
    fun backupCslTypes() {
        val refs = listOf(RefType.Article, RefType.Book, RefType.Hadith).map { Reference("k$it", "A", 2000, "T", type = it) }
        val backup = runBlocking { Backup.payload(context, listOf(Paper("x", "X", listOf(Block(BlockKind.Body)), refs))) }
        val library = JSONObject(backup.decodeToString()).getJSONArray("papers").getJSONObject(0).getJSONArray("library")
        assertEquals(listOf("article-journal", "book", "classic"),
            (0 until library.length()).map { library.getJSONObject(it).getJSONObject("csl").getString("type") })
    }

    // Pruning keeps the newest 25 manual and 8 automatic points, so milestones outlive the automatic churn;
    // the points are read from the temp file where a failed rename left them alone.
    @Test
    fun checkpointPruning() {
        val points = (1..30).map { """{"id":"m$it","trigger":"manual","at":$it}""" } +
            (1..10).map { """{"id":"a$it","trigger":"auto-daily","at":${100 + it}}""" }
        File(files, "checkpoints").mkdirs()
        File(files, "checkpoints/cp.json.tmp").writeText(points.joinToString(",", "[", "]"))
        val kept = runBlocking {
            Checkpoints.save(context, paper("cp"), label = "latest")
            Checkpoints.list(context, "cp")
        }
        assertEquals("latest", kept.first().label)
        assertEquals((10 downTo 3).map { "a$it" } + (30 downTo 7).map { "m$it" }, kept.drop(1).map { it.id })
    }
}
