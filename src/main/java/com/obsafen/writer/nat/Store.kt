package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * v2 on-disk layout (per-paper files, so saving one paper doesn't rewrite the whole library):
 *
 *   files/papers/index.json       { "version": 2, "order": ["<paperId>", …] }
 *   files/papers/<paperId>.json   one paper, self-contained
 *
 * [load] also reads the older single `files/papers.json` (v1, `{"papers":[…]}`) so an
 * existing install migrates transparently; the first [save] after that writes the v2 layout and
 * deletes the v1 file.
 */
object Store {

    private const val INDEX_FILE = "index.json"

    /**
     * Last-persisted content fingerprint per paper id, so [save] writes only papers that changed.
     * Filled by [load] and [save]; lives as long as the process.
     */
    private val written = mutableMapOf<String, Int>()

    /**
     * mkdirs runs on every call so save can write on a first launch. load never goes through this
     * function, so it never creates the directory.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, DIR).apply { mkdirs() }

    /** The file for paper [id] directly inside [d], or null if the id would resolve anywhere else. */
    private fun paperFile(d: File, id: String): File? {
        val f = File(d, "$id.json")
        // An id containing a path separator or ".." would resolve outside the directory. Comparing
        // canonical parents rejects such an id, and save then skips that paper entirely.
        return f.takeIf { it.canonicalFile.parentFile == d.canonicalFile }
    }

    /** Write [text] to [target] via a temp file + rename, so a crash mid-write can never corrupt it. False if it failed. */
    private fun writeAtomically(target: File, text: String): Boolean {
        // The temp file is named "<name>.tmp". load sweeps these files, or puts one in place of a
        // target that is gone, and save's orphan cleanup leaves them alone.
        val tmp = File(target.parentFile, target.name + ".tmp")
        return runCatching {
            tmp.writeText(text)
            if (!tmp.renameTo(target)) {           // rename can fail on some filesystems; fall back
                target.delete()
                // check throws if the second rename also fails, which routes the failure to
                // onFailure.
                check(tmp.renameTo(target))
            }
        }.onFailure {
            // Discard the leftover on a failed write, unless the old target is already deleted:
            // then the temp file is the only copy, and load puts it in place.
            if (target.exists()) tmp.delete()
        }.isSuccess
    }

    /** Write every changed paper, the order index, and drop orphaned paper files. Run off the main thread. */
    suspend fun save(context: Context, papers: List<Paper>): Unit = withContext(Dispatchers.IO) {
        val d = dir(context)
        // Cleared by a failed write, which keeps the v1 file: load reads it while there is no index.
        var allWritten = true
        for (paper in papers) {
            val fp = paper.fingerprint()
            // The written map is empty after a v1 migration load, because the legacy path never
            // records fingerprints, so the first save after migrating writes every paper.
            if (written[paper.id] == fp) continue   // unchanged since the last write — leave the file be
            val target = paperFile(d, paper.id) ?: continue
            // A failed write records no fingerprint, so the next save tries the paper again.
            if (writeAtomically(target, paperToJson(paper).toString())) written[paper.id] = fp else allWritten = false
        }
        // The index is rewritten on every save, even when no paper changed.
        if (!writeAtomically(
            File(d, INDEX_FILE),
            JSONObject().put("version", 2).put("order", JSONArray(papers.map { it.id })).toString()
        )) allWritten = false
        // Remove paper files for papers the user deleted; .tmp files are left alone.
        // Only after the index is written.
        val live = papers.map { "${it.id}.json" }.toSet() + INDEX_FILE
        // A paper skipped as unchanged keeps its file, because the live set is built from every
        // id, not just the ones written this time.
        d.listFiles()?.filter { it.name !in live && !it.name.endsWith(".tmp") }?.forEach { it.delete() }
        // Keep the fingerprint map from growing with every paper the user ever deleted this session.
        written.keys.retainAll(papers.map { it.id }.toSet())
        // Migrated: the v1 single-file store is no longer needed once everything is written.
        if (allWritten) File(context.filesDir, FILE).takeIf { it.exists() }?.delete()
    }

    /**
     * Forgets a deleted paper: its file, its fingerprint and its checkpoints. Figures are left to
     * [Images.collectGarbage], since another paper may name the same file.
     */
    fun delete(context: Context, paper: Paper) {
        paperFile(dir(context), paper.id)?.let { f -> runCatching { f.delete() } }
        written.remove(paper.id)
        Checkpoints.forget(context, paper.id)
    }

    /** The saved papers, or null on first launch (nothing persisted). Tolerant of missing files; never throws. */
    fun load(context: Context): List<Paper>? {
        // Sweep temp files left by an interrupted save; one whose target a failed rename already
        // deleted holds the only copy and takes the target's place.
        File(context.filesDir, DIR).listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach {
            val target = File(it.parentFile, it.name.removeSuffix(".tmp"))
            if (target.exists()) it.delete() else it.renameTo(target)
        }
        // The v1 temp file sits beside papers.json, not inside the papers directory.
        File(context.filesDir, "$FILE.tmp").takeIf { it.exists() }?.delete()
        // The directory is not created here. listFiles returns null when it is missing, and that
        // case is handled by the elvis fallbacks.
        val d = File(context.filesDir, DIR)
        val index = File(d, INDEX_FILE)
        // Once the index exists, the v1 file is never read, even if it is still on disk.
        if (index.exists()) {
            val order = runCatching {
                val arr = JSONObject(index.readText()).optJSONArray("order") ?: JSONArray()
                (0 until arr.length()).map { arr.optString(it) }
            }.getOrElse { emptyList() }
            // Read every <id>.json once, then order by the index and append anything it missed.
            val byId = d.listFiles()
                ?.filter { it.name.endsWith(".json") && it.name != INDEX_FILE }
                ?.associateBy { it.name.removeSuffix(".json") } ?: emptyMap()
            // Ids follow the index order first, keeping only ids that still have a file, then any
            // files the index never listed, in listFiles order. For example, order [b, a, x] with
            // files a, b and c gives [b, a, c].
            val ids = order.filter { it in byId } + byId.keys.filterNot { it in order }
            // A file that fails to parse is left out of the result rather than failing the whole
            // load.
            return ids.mapNotNull { id ->
                runCatching { paperFromJson(JSONObject(byId.getValue(id).readText())) }
                    .getOrNull()?.also { written[id] = it.fingerprint() } // unchanged unless the user edits
            }
        }
        // Migration: an install that only ever wrote the old single papers.json.
        val legacy = File(context.filesDir, FILE)
        // Null comes back only when neither the index nor the v1 file exists. An unreadable v1
        // file gives an empty list instead, so callers can tell it apart from a first launch.
        if (!legacy.exists()) return null
        return runCatching {
            val arr = JSONObject(legacy.readText()).optJSONArray("papers") ?: JSONArray()
            (0 until arr.length()).mapNotNull {
                runCatching { paperFromJson(arr.getJSONObject(it)) }.getOrNull()
            }
        }.getOrElse { emptyList() }
    }

    // ---------- paper ⇄ json ----------

    private fun spanToJson(s: Span): JSONObject = when (s) {
        is Span.Text -> JSONObject().put("t", s.text).put("b", s.marks.bold).put("i", s.marks.italic)
        is Span.Citation -> JSONObject().put("cite", s.key).put("label", s.label).put("supplement", s.supplement)
        is Span.Footnote -> JSONObject().put("footnote", s.text)
        is Span.Math -> JSONObject().put("math", s.tex)
    }

    /**
     * The checks run in this order, so an object with both "cite" and "t" reads as a Citation. An
     * object matching no key becomes a plain Text span with no marks.
     */
    private fun spanFromJson(o: JSONObject): Span = when {
        o.has("cite") -> Span.Citation(o.optString("cite"), o.optString("label"), o.optString("supplement"))
        o.has("footnote") -> Span.Footnote(o.optString("footnote"))
        o.has("math") -> Span.Math(o.optString("math"))
        else -> Span.Text(o.optString("t"), Marks(o.optBoolean("b"), o.optBoolean("i")))
    }

    private fun pageToJson(p: PageSetup) = JSONObject()
        .put("paperSize", p.paperSize).put("marginTop", p.marginTop).put("marginRight", p.marginRight)
        .put("marginBottom", p.marginBottom).put("marginLeft", p.marginLeft).put("fontSize", p.fontSize)
        .put("fontWeight", p.fontWeight).put("tracking", p.tracking)
        .put("lineSpacing", p.lineSpacing).put("paragraphSpacing", p.paragraphSpacing)
        .put("justify", p.justify).put("columns", p.columns)
        .put("headingNumbering", p.headingNumbering).put("header", p.header).put("footer", p.footer)
        .put("pageNumbers", p.pageNumbers).put("pageNumberStyle", p.pageNumberStyle)
        .put("pageNumberAlign", p.pageNumberAlign).put("showTitle", p.showTitle)
        .put("orientation", p.orientation).put("gutter", p.gutter)

    /**
     * A missing "page" object gives all defaults. Otherwise each absent key falls back on its own,
     * so files without newer settings still load.
     */
    private fun pageFromJson(j: JSONObject?): PageSetup {
        val d = PageSetup()
        if (j == null) return d
        return PageSetup(
            paperSize = j.optString("paperSize", d.paperSize),
            marginTop = j.optDouble("marginTop", d.marginTop),
            marginRight = j.optDouble("marginRight", d.marginRight),
            marginBottom = j.optDouble("marginBottom", d.marginBottom),
            marginLeft = j.optDouble("marginLeft", d.marginLeft),
            fontSize = j.optDouble("fontSize", d.fontSize),
            fontWeight = j.optString("fontWeight", d.fontWeight),
            tracking = j.optString("tracking", d.tracking),
            lineSpacing = j.optString("lineSpacing", d.lineSpacing),
            paragraphSpacing = j.optString("paragraphSpacing", d.paragraphSpacing),
            justify = j.optBoolean("justify", d.justify),
            columns = j.optInt("columns", d.columns),
            headingNumbering = j.optString("headingNumbering", d.headingNumbering),
            header = j.optString("header", d.header),
            footer = j.optString("footer", d.footer),
            pageNumbers = j.optBoolean("pageNumbers", d.pageNumbers),
            pageNumberStyle = j.optString("pageNumberStyle", d.pageNumberStyle),
            pageNumberAlign = j.optString("pageNumberAlign", d.pageNumberAlign),
            showTitle = j.optBoolean("showTitle", d.showTitle),
            orientation = j.optString("orientation", d.orientation),
            gutter = j.optDouble("gutter", d.gutter),
        )
    }

    /**
     * These keys must stay in step with paperFromJson. A null table or figure is omitted and reads
     * back as null.
     */
    fun paperToJson(paper: Paper): JSONObject {
        val o = JSONObject()
            .put("id", paper.id).put("title", paper.title).put("styleId", paper.styleId)
            .put("fontName", paper.fontName).put("page", pageToJson(paper.page))
        o.put("library", JSONArray().also { a ->
            for (r in paper.library) a.put(
                JSONObject().put("key", r.key).put("author", r.author).put("year", r.year)
                    .put("title", r.title).put("journal", r.journal).put("type", r.type.name)
                    .put("locator", r.locator)
            )
        })
        o.put("arguments", JSONArray().also { a ->
            for (c in paper.arguments) {
                val obj = JSONObject().put("id", c.id).put("kind", c.kind.name)
                    .put("statement", c.statement).put("patternId", c.patternId)
                val b = JSONObject(); for ((k, v) in c.bindings) b.put(k, v)
                obj.put("bindings", b)
                obj.put("premises", JSONArray().also { pa -> for (s in c.premises) pa.put(s) })
                obj.put("conclusion", c.conclusion).put("status", c.status.name)
                obj.put("relations", JSONArray().also { ra ->
                    for (rel in c.relations)
                        ra.put(JSONObject().put("target", rel.targetId).put("type", rel.type.name))
                })
                a.put(obj)
            }
        })
        o.put("canvasTopic", paper.canvasTopic).put("zoteroUri", paper.zoteroUri)
        o.put("canvas", JSONArray().also { a ->
            for (c in paper.canvas)
                a.put(
                    JSONObject().put("id", c.id).put("text", c.text)
                        .put("x", c.x).put("y", c.y).put("date", c.date)
                )
        })
        o.put("canvasLinks", JSONArray().also { a ->
            for (l in paper.canvasLinks) a.put(JSONObject().put("from", l.from).put("to", l.to))
        })
        o.put("blocks", JSONArray().also { a ->
            for (b in paper.blocks) {
                // Enums are stored by name. Renaming a constant makes older files fall back to the
                // default in paperFromJson, which is Body for block kinds.
                val obj = JSONObject().put("kind", b.kind.name)
                obj.put("spans", JSONArray().also { sa -> for (s in b.spans) sa.put(spanToJson(s)) })
                b.table?.let { t ->
                    val tj = JSONObject().put("rows", t.rows).put("cols", t.cols)
                        .put("headerRow", t.headerRow).put("caption", t.caption)
                        .put("cells", JSONArray().also { ca -> for (c in t.cells) ca.put(c) })
                    obj.put("table", tj)
                }
                b.figure?.let { f ->
                    obj.put(
                        "figure", JSONObject().put("file", f.file)
                            .put("caption", f.caption).put("widthPercent", f.widthPercent)
                    )
                }
                a.put(obj)
            }
        })
        return o
    }

    fun paperFromJson(json: JSONObject): Paper {
        val library = buildList {
            val a = json.optJSONArray("library") ?: return@buildList
            for (i in 0 until a.length()) {
                // getJSONObject throws on an entry that isn't an object. load catches this per
                // paper, so the whole paper is skipped.
                val r = a.getJSONObject(i)
                add(
                    Reference(
                        key = r.optString("key"), author = r.optString("author"),
                        year = r.optInt("year"), title = r.optString("title"),
                        journal = r.optString("journal"),
                        type = runCatching { RefType.valueOf(r.optString("type")) }
                            .getOrDefault(RefType.Article),
                        locator = r.optString("locator")
                    )
                )
            }
        }
        val arguments = buildList {
            val a = json.optJSONArray("arguments") ?: return@buildList
            for (i in 0 until a.length()) {
                val c = a.getJSONObject(i)
                val premises = buildList {
                    val pa = c.optJSONArray("premises") ?: return@buildList
                    for (j in 0 until pa.length()) add(pa.optString(j))
                }
                val bindings = mutableMapOf<String, String>()
                c.optJSONObject("bindings")?.let { b ->
                    for (k in b.keys()) bindings[k] = b.optString(k)
                }
                val relations = buildList {
                    val ra = c.optJSONArray("relations") ?: return@buildList
                    for (j in 0 until ra.length()) {
                        val r = ra.getJSONObject(j)
                        // Unlike the other enums, a relation with an unknown type is dropped
                        // rather than given a default.
                        val type = runCatching { RelationType.valueOf(r.optString("type")) }.getOrNull()
                        if (type != null) add(Relation(targetId = r.optString("target"), type = type))
                    }
                }
                // A blank card id is replaced by the card's position, so the third card becomes
                // "arg_2".
                add(
                    ArgumentCard(
                        id = c.optString("id").ifBlank { "arg_$i" },
                        kind = runCatching { ArgKind.valueOf(c.optString("kind")) }.getOrDefault(ArgKind.Standard),
                        statement = c.optString("statement"),
                        patternId = c.optString("patternId", Patterns.first().id),
                        bindings = bindings, premises = premises,
                        conclusion = c.optString("conclusion"),
                        status = runCatching { ArgStatus.valueOf(c.optString("status")) }
                            .getOrDefault(ArgStatus.Draft),
                        relations = relations
                    )
                )
            }
        }
        val canvas = buildList {
            val a = json.optJSONArray("canvas") ?: return@buildList
            for (i in 0 until a.length()) {
                // Coordinates are written from Float, read back as Double and narrowed to Float
                // again. Missing coordinates read as 0.
                val c = a.getJSONObject(i)
                add(
                    CanvasCard(
                        id = c.optString("id"), text = c.optString("text"),
                        x = c.optDouble("x", 0.0).toFloat(),
                        y = c.optDouble("y", 0.0).toFloat(), date = c.optString("date")
                    )
                )
            }
        }
        val canvasLinks = buildList {
            val a = json.optJSONArray("canvasLinks") ?: return@buildList
            for (i in 0 until a.length()) {
                val l = a.getJSONObject(i)
                add(CanvasLink(from = l.optString("from"), to = l.optString("to")))
            }
        }
        val blocks = buildList {
            val a = json.optJSONArray("blocks") ?: return@buildList
            for (i in 0 until a.length()) {
                val b = a.getJSONObject(i)
                val spans = buildList {
                    val sa = b.optJSONArray("spans") ?: return@buildList
                    for (j in 0 until sa.length()) add(spanFromJson(sa.getJSONObject(j)))
                }
                val table = b.optJSONObject("table")?.let { t ->
                    val cells = buildList {
                        val ca = t.optJSONArray("cells") ?: return@buildList
                        for (j in 0 until ca.length()) add(ca.optString(j))
                    }
                    // Missing size fields read as a 1×1 table with a header row. The number of
                    // cells is not checked against rows × cols.
                    TableData(
                        rows = t.optInt("rows", 1), cols = t.optInt("cols", 1), cells = cells,
                        headerRow = t.optBoolean("headerRow", true), caption = t.optString("caption")
                    )
                }
                val figure = b.optJSONObject("figure")?.let { f ->
                    FigureData(
                        file = f.optString("file"), caption = f.optString("caption"),
                        widthPercent = f.optInt("widthPercent", 80)
                    )
                }
                add(
                    Block(
                        kind = runCatching { BlockKind.valueOf(b.optString("kind")) }
                            .getOrDefault(BlockKind.Body),
                        spans = spans, table = table, figure = figure
                    )
                )
            }
        }
        // The defaults apply only when a key is absent. An empty title string stays empty.
        return Paper(
            id = json.optString("id"), title = json.optString("title", "Untitled"), blocks = blocks,
            library = library,
            styleId = json.optString("styleId", DefaultStyle.id),
            fontName = json.optString("fontName", DefaultFont.name),
            page = pageFromJson(json.optJSONObject("page")),
            arguments = arguments, canvas = canvas, canvasLinks = canvasLinks,
            canvasTopic = json.optString("canvasTopic"), zoteroUri = json.optString("zoteroUri")
        )
    }

    /**
     * Imports papers from a backup file (`{papers: [...]}`). Each paper's TipTap `docJson` is
     * translated into [Block]s by [blocksFromDocJson]; without it, the plain `typstContent` becomes a
     * single body block. References keep only first author, year and title. Lossy: marks other than
     * bold/italic and block nodes this editor can't represent are dropped rather than throwing.
     */
    fun importBackup(context: Context, uri: Uri): Result<List<Paper>> = runCatching {
        // The whole file is read into memory and decoded as UTF-8.
        val text = (context.contentResolver.openInputStream(uri)
            ?: error("could not open that file")).use { it.readBytes().decodeToString() }
        // Any parse error, including one from a truncated file, is reported as the file not being
        // a backup.
        val root = runCatching { JSONObject(text) }.getOrElse {
            error("That file isn't a Quillstack backup — pick a .json backup file.")
        }
        val papers = root.optJSONArray("papers") ?: error("that file has no papers in it")
        // A non-object entry in papers throws here and fails the whole import Result. Only the
        // root parse has its own catch.
        buildList {
            for (i in 0 until papers.length()) {
                val p = papers.getJSONObject(i)
                // Built first so docJson citations without a label can take one from the
                // matching reference.
                val library = buildList {
                    val a = p.optJSONArray("library") ?: return@buildList
                    for (j in 0 until a.length()) {
                        val r = a.getJSONObject(j)
                        // Only the text before the first comma of the first author is kept, so
                        // "Smith, J." gives "Smith". A missing or blank author gives "Anon".
                        val firstAuthor = r.optJSONArray("authors")?.optString(0)
                            .orEmpty().substringBefore(",").ifBlank { "Anon" }
                        // For example, "Smith" and 2019 give the key "smith2019". A missing year
                        // reads as 0, giving "smith0". Two references with the same author and
                        // year share a key.
                        add(
                            Reference(
                                key = citeKey(firstAuthor, r.optInt("year")),
                                author = firstAuthor, year = r.optInt("year"),
                                title = r.optString("title", "Untitled")
                            )
                        )
                    }
                }
                // Prefer the paper's richly-formatted TipTap content, translated node-by-node;
                // fall back to the plain-text `typstContent` as one body block.
                val blocks = p.optJSONObject("docJson")?.let { blocksFromDocJson(it, library) } ?: run {
                    // A blank typstContent still produces one block, holding placeholder text.
                    val plain = p.optString("typstContent").ifBlank { "(empty paper)" }
                    listOf(Block(BlockKind.Body, listOf(Span.Text(plain))))
                }
                add(
                    Paper(
                        id = p.optString("id"), title = p.optString("title", "Untitled"),
                        blocks = blocks, library = library
                        // The remaining fields take Paper's defaults; this backup format doesn't carry them.
                    )
                )
            }
            // An empty papers array is reported as a failure, not as an empty success.
            if (isEmpty()) error("that backup had no papers in it")
        }
    }

    /**
     * Citation key for an imported reference: the author lowercased with non-alphanumerics
     * stripped, followed by the publication year.
     */
    private fun citeKey(author: String, year: Int): String {
        // isLetterOrDigit keeps non-ASCII letters, so "Müller" becomes "müller", while spaces,
        // hyphens and punctuation are removed.
        val surname = author.lowercase().filter { it.isLetterOrDigit() }
        return "$surname$year"
    }

    /**
     * Translates a TipTap `docJson` document into this app's [Block]s. Headings (level 1 → [BlockKind.Heading1],
     * else [BlockKind.Heading2]), paragraphs, callouts and bullet/ordered list items are handled natively;
     * any other node is walked depth-first rather than dropped, carrying over the blocks found inside it.
     */
    private fun blocksFromDocJson(doc: JSONObject, library: List<Reference>): List<Block> {
        val blocks = mutableListOf<Block>()

        fun spansOf(node: JSONObject): List<Span> = buildList {
            val children = node.optJSONArray("content") ?: return@buildList
            for (i in 0 until children.length()) {
                val child = children.getJSONObject(i)
                // Marks other than strong and em are ignored. An unknown inline node survives only
                // as plain text taken from its "label" attribute, and is dropped if that is blank.
                when (child.optString("type")) {
                    "text" -> {
                        var bold = false; var italic = false
                        child.optJSONArray("marks")?.let { marks ->
                            for (m in 0 until marks.length()) {
                                when (marks.getJSONObject(m).optString("type")) {
                                    "strong" -> bold = true
                                    "em" -> italic = true
                                }
                            }
                        }
                        add(Span.Text(child.optString("text"), Marks(bold, italic)))
                    }
                    "citation" -> {
                        // Without a label, use the matching reference's author-date text, else the key.
                        val attrs = child.optJSONObject("attrs") ?: JSONObject()
                        val refKey = attrs.optString("key")
                        // The label comes from the node's own label first, then from the
                        // author-date text of the first reference with a matching key, then from
                        // the raw key. Library keys here come from citeKey, so only docJson keys
                        // built the same way find a reference.
                        val label = attrs.optString("label").ifBlank {
                            library.firstOrNull { it.key == refKey }?.authorDate ?: refKey
                        }
                        add(Span.Citation(refKey, label))
                    }
                    else -> child.optJSONObject("attrs")?.optString("label")
                        ?.takeIf { it.isNotBlank() }?.let { add(Span.Text(it)) }
                }
            }
        }

        fun walk(node: JSONObject, inBullet: Boolean = false) {
            when (node.optString("type")) {
                "callout" -> {
                    // Each of the callout's own paragraphs becomes its own Callout block;
                    // other children are walked as usual.
                    val content = node.optJSONArray("content") ?: JSONArray()
                    for (j in 0 until content.length()) {
                        val child = content.getJSONObject(j)
                        if (child.optString("type") == "paragraph") {
                            // Only direct paragraph children become Callout blocks. A list inside
                            // a callout still yields Bullet blocks through walk.
                            blocks.add(Block(BlockKind.Callout, spansOf(child)))
                        } else {
                            walk(child, inBullet)
                        }
                    }
                }
                "heading" -> {
                    // A missing attrs object or level reads as 1. A level of 0 or less gives
                    // Heading1, and any level of 2 or more gives Heading2.
                    val level = node.optJSONObject("attrs")?.optInt("level", 1) ?: 1
                    blocks.add(
                        Block(
                            if (level <= 1) BlockKind.Heading1 else BlockKind.Heading2,
                            spansOf(node)
                        )
                    )
                }
                "paragraph" -> blocks.add(
                    Block(if (inBullet) BlockKind.Bullet else BlockKind.Body, spansOf(node))
                )
                "bullet_list", "ordered_list" -> {
                    // Both list kinds become Bullet blocks. Ordered numbering is not kept, and
                    // nested lists flatten to a single level.
                    val items = node.optJSONArray("content") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val children = items.getJSONObject(i).optJSONArray("content") ?: JSONArray()
                        for (j in 0 until children.length()) walk(children.getJSONObject(j), inBullet = true)
                    }
                }
                else -> node.optJSONArray("content")?.let { children ->
                    for (i in 0 until children.length()) walk(children.getJSONObject(i), inBullet)
                }
            }
        }

        walk(doc)
        // An empty or entirely unrecognised document still yields one empty Body block, so an
        // imported paper always has at least one block.
        return blocks.ifEmpty { listOf(Block(BlockKind.Body)) }
    }

    private const val DIR = "papers"
    private const val FILE = "papers.json"   // v1 single-file store — read for migration, then deleted
}
