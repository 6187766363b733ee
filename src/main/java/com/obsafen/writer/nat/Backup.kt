/*
 * serialises a list of papers into one pretty-printed UTF-8 JSON backup for the visual editor,
 * plus a date-stamped file name for it. payload wraps one object per paper from paperJson, which
 * first inlines each distinct figure image as a base64 asset and records a map from file name to
 * asset path. docJson then uses that map to point figure nodes at the exported paths while turning
 * the flat block list into a node tree. heading, paragraph and inlineContent build the inline
 * text, marks, citations, footnotes and math; references and argument cards get their own mappers.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * writes the library as one JSON backup in the visual editor's format. the main thread never blocks: payload building runs in
 * [withContext] on [Dispatchers.IO].
 */
object Backup {
    private const val VERSION = 1

    /**
     * the date is read from the default Calendar, so the name follows the device's clock and time
     * zone.
     */
    fun filename(): String {
        val date = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. for example 7 March gives "...-03-07.json".
        // Locale.ROOT keeps the digits ASCII whatever the device's locale.
        return "writier-backup-%04d-%02d-%02d.json".format(java.util.Locale.ROOT,
            date.get(java.util.Calendar.YEAR),
            date.get(java.util.Calendar.MONTH) + 1,
            date.get(java.util.Calendar.DAY_OF_MONTH))
    }

    /** builds the backup bytes off the main thread. images are inlined as base64 data-URLs */
    suspend fun payload(context: Context, papers: List<Paper>): ByteArray = withContext(Dispatchers.IO) {
        // exportedAt is epoch milliseconds; papers keep the order of the given list, and an empty
        // list gives an empty array.
        val root = JSONObject()
            .put("version", VERSION)
            .put("exportedAt", System.currentTimeMillis())
            .put("papers", JSONArray().also { arr -> papers.forEach { arr.put(paperJson(context, it)) } })
        // toString(2) indents by two spaces per level, and the bytes are UTF-8 whatever the
        // platform default.
        root.toString(2).toByteArray(Charsets.UTF_8)
    }

    /** true if any paper holds tables */
    fun hasTables(papers: List<Paper>): Boolean =
        papers.any { it.blocks.any { b -> b.kind == BlockKind.Table } }

    private fun paperJson(context: Context, paper: Paper): JSONObject {
        val assets = JSONArray()
        val assetNames = LinkedHashMap<String, String>()
        // distinctBy on the file name means an image shared by several figures is read and inlined
        // only once per paper.
        paper.blocks.mapNotNull { it.figure }.distinctBy { it.file }.forEach { figure ->
            val bytes = runCatching { Images.file(context, figure.file).readBytes() }.getOrNull() ?: return@forEach
            // with no dot the extension defaults to png and the whole name is kept as the base.
            val ext = figure.file.substringAfterLast('.', "png")
            // the id keeps only the letters and digits of the base name, for example
            // "my-pic.v2.jpg" gives base "my-pic.v2", id "img_mypicv2", name
            // "assets/img_mypicv2.jpg" and mime image/jpeg.
            val id = "img_" + figure.file.substringBeforeLast('.').filter { it.isLetterOrDigit() }
            val name = "assets/$id.$ext"
            assetNames[figure.file] = name
            // one mime for both fields: "jpg" and "svg" are not mime subtypes.
            val mime = when (ext) { "jpg" -> "image/jpeg"; "svg" -> "image/svg+xml"; else -> "image/$ext" }
            assets.put(JSONObject()
                .put("id", id).put("name", name)
                .put("mime", mime)
                .put("dataUrl", "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("label", figure.file))
        }
        // createdAt and updatedAt are both the export time, and clusters is always empty;
        // typstContent carries the paper's Typst rendering beside docJson.
        return JSONObject()
            .put("id", paper.id)
            .put("title", paper.title)
            .put("editorMode", "visual")
            .put("docJson", docJson(paper, assetNames))
            .put("typstContent", paper.toTypst())
            .put("style", paper.styleId)
            .put("library", JSONArray().also { arr -> paper.library.forEach { arr.put(referenceJson(it)) } })
            .put("assets", assets)
            .put("arguments", JSONArray().also { arr -> paper.arguments.forEach { arr.put(argumentJson(it)) } })
            .put("canvas", JSONObject()
                .put("topic", paper.canvasTopic)
                .put("nodes", JSONObject().also { obj ->
                    paper.canvas.forEach { node ->
                        obj.put(node.id, JSONObject().put("id", node.id).put("text", node.text)
                            .put("x", node.x).put("y", node.y).put("date", node.date))
                    }
                })
                .put("edges", JSONArray().also { arr -> paper.canvasLinks.forEach { arr.put(JSONObject().put("from", it.from).put("to", it.to)) } })
                .put("clusters", JSONArray()))
            .put("createdAt", System.currentTimeMillis())
            .put("updatedAt", System.currentTimeMillis())
    }

    private fun referenceJson(ref: Reference): JSONObject {
        // both whens are exhaustive expressions over RefType with no else branch, so a new RefType
        // will not compile until it is mapped in each.
        val kind = when (ref.type) {
            RefType.Ayah -> "ayah"; RefType.Hadith -> "hadith"; RefType.Tafsir -> "tafsir"
            RefType.Book -> "book"; RefType.Article -> "article"
        }
        // the CSL item type: the Qur'an, hadith collections and tafsir are classical works.
        val cslType = when (ref.type) {
            RefType.Ayah, RefType.Hadith, RefType.Tafsir -> "classic"
            RefType.Book -> "book"; RefType.Article -> "article-journal"
        }
        // the whole author string goes in as one author and as a single CSL family name, and
        // issued holds one date part, for example year 1999 becomes [[1999]].
        return JSONObject()
            .put("id", ref.key).put("citeKey", ref.key).put("title", ref.title)
            .put("authors", JSONArray().put(ref.author)).put("year", ref.year).put("container", ref.journal)
            .put("type", kind).put("locator", ref.locator)
            .put("csl", JSONObject()
                .put("type", cslType).put("title", ref.title)
                .put("author", JSONArray().put(JSONObject().put("family", ref.author)))
                .put("issued", JSONObject().put("date-parts", JSONArray().apply { put(JSONArray().put(ref.year)) }))
                .put("container-title", ref.journal))
    }

    private fun argumentJson(card: ArgumentCard): JSONObject {
        // this local feeds the "type" field, not "kind": every non-Islamic kind is written as
        // deductive, while "kind" itself is islamic or standard.
        val kind = if (card.kind != ArgKind.Islamic) "deductive" else "islamic"
        val status = when (card.status) {
            ArgStatus.EvidenceBacked -> "evidence-backed"; ArgStatus.Contested -> "contested"; ArgStatus.Draft -> "draft"
        }
        // premise ids come from the card id and index, so card "c7" with two premises gives
        // "c7_p0" and "c7_p1"; JSONObject.NULL writes an explicit null backing instead of dropping
        // the key.
        return JSONObject()
            .put("id", card.id)
            .put("kind", if (card.kind == ArgKind.Islamic) "islamic" else "standard")
            .put("type", kind)
            .put("statement", card.statement).put("patternId", card.patternId)
            .put("bindings", JSONObject().also { obj -> card.bindings.forEach { (k, v) -> obj.put(k, v) } })
            .put("premises", JSONArray().also { arr ->
                card.premises.forEachIndexed { i, text ->
                    arr.put(JSONObject().put("id", "${card.id}_p$i").put("text", text).put("backing", JSONObject.NULL))
                }
            })
            .put("conclusion", card.conclusion).put("status", status)
    }

    /** builds the visual-doc JSON block tree, images swapped to their exported asset paths and bullet/ordered runs grouped */
    private fun docJson(paper: Paper, assetNames: Map<String, String>): JSONObject {
        val content = JSONArray()
        // list holds the open run of list items and listKind its block kind; both are null
        // whenever no run is open.
        var list: JSONArray? = null
        var listKind: BlockKind? = null
        // emits the open run as one ordered_list or bullet_list node and closes it; with no run
        // open it returns at once.
        fun flushList() {
            val run = list ?: return
            val type = if (listKind == BlockKind.Ordered) "ordered_list" else "bullet_list"
            content.put(JSONObject().put("type", type).put("content", run))
            list = null; listKind = null
        }
        for (block in paper.blocks) {
            // a change of kind ends the open run, so Bullet, Bullet, Ordered, Body yields a
            // bullet_list of two items, an ordered_list of one, then a paragraph.
            if (block.kind != listKind) flushList()
            when (block.kind) {
                BlockKind.Bullet, BlockKind.Ordered -> {
                    // a new run is started, and its kind recorded, only when none is open;
                    // otherwise the item joins the current run.
                    val run = list ?: JSONArray().also { list = it; listKind = block.kind }
                    run.put(JSONObject().put("type", "list_item").put("content", JSONArray().put(paragraph(block, assetNames))))
                }
                BlockKind.Quote -> content.put(JSONObject().put("type", "blockquote").put("content", JSONArray().put(paragraph(block, assetNames))))
                // code is written from block.plain() as a single text node, with no marks.
                BlockKind.Code -> content.put(JSONObject().put("type", "code_block")
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", block.plain()))))
                BlockKind.Callout -> content.put(JSONObject().put("type", "callout")
                    .put("attrs", JSONObject().put("tone", "note"))
                    .put("content", JSONArray().put(paragraph(block, assetNames))))
                BlockKind.PageBreak -> content.put(JSONObject().put("type", "page_break"))
                BlockKind.Toc -> content.put(JSONObject().put("type", "toc"))
                // Title and Heading1 both map to a level-1 heading.
                BlockKind.Title -> content.put(heading(block, 1, assetNames))
                BlockKind.Heading1 -> content.put(heading(block, 1, assetNames))
                BlockKind.Heading2 -> content.put(heading(block, 2, assetNames))
                // tables have no structured node here: they are written as a code block holding
                // the block's tableTypst() text.
                BlockKind.Table -> content.put(JSONObject().put("type", "code_block")
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", block.tableTypst()))))
                // display math is wrapped in a paragraph with display true; inline math from
                // inlineContent uses display false.
                BlockKind.MathBlock -> content.put(JSONObject().put("type", "paragraph")
                    .put("content", JSONArray().put(JSONObject().put("type", "math")
                        .put("attrs", JSONObject().put("src", block.plain()).put("display", true)))))
                BlockKind.Body -> content.put(paragraph(block, assetNames))
                // a Figure block with no figure adds nothing. assetId strips folder and extension
                // from the asset path, so "assets/img_x.png" gives "img_x"; widthPercent 50
                // becomes "50%".
                BlockKind.Figure -> block.figure?.let { f ->
                    content.put(JSONObject().put("type", "figure").put("attrs", JSONObject()
                        .put("assetId", assetNames[f.file]?.substringAfterLast('/')?.substringBeforeLast('.') ?: "")
                        .put("src", assetNames[f.file] ?: f.file).put("caption", f.caption)
                        .put("label", "").put("width", "${f.widthPercent}%")))
                }
            }
        }
        // closes a list run that reaches the end of the blocks, which the loop alone would never
        // emit.
        flushList()
        // an empty paper still yields one empty paragraph, so content is never empty.
        if (content.length() == 0) content.put(JSONObject().put("type", "paragraph"))
        return JSONObject().put("type", "doc").put("content", content)
    }

    /**
     * unlike paragraph, a heading always carries a content array, even an empty one.
     */
    private fun heading(block: Block, level: Int, assets: Map<String, String>): JSONObject =
        JSONObject().put("type", "heading").put("attrs", JSONObject().put("level", level))
            .put("content", inlineContent(block, assets))

    private fun paragraph(block: Block, assets: Map<String, String>): JSONObject {
        val content = inlineContent(block, assets)
        // the content key is left out when no inline nodes were made, giving a bare paragraph.
        return JSONObject().put("type", "paragraph").also { if (content.length() > 0) it.put("content", content) }
    }

    private fun inlineContent(block: Block, assets: Map<String, String>): JSONArray {
        val arr = JSONArray()
        for (span in block.spans) {
            when (span) {
                is Span.Text -> if (span.text.isNotEmpty()) {
                    val node = JSONObject().put("type", "text").put("text", span.text)
                    val marks = JSONArray()
                    // only bold and italic are mapped, to strong and em; a span with neither gets
                    // no marks key.
                    if (span.marks.bold) marks.put(JSONObject().put("type", "strong"))
                    if (span.marks.italic) marks.put(JSONObject().put("type", "em"))
                    if (marks.length() > 0) node.put("marks", marks)
                    arr.put(node)
                }
                is Span.Citation -> arr.put(JSONObject().put("type", "citation").put("attrs", JSONObject()
                    .put("key", span.key).put("label", span.label).put("supplement", span.supplement)))
                is Span.Footnote -> arr.put(JSONObject().put("type", "footnote").put("attrs", JSONObject().put("text", span.text)))
                is Span.Math -> arr.put(JSONObject().put("type", "math").put("attrs", JSONObject().put("src", span.tex).put("display", false)))
            }
        }
        return arr
    }
}
