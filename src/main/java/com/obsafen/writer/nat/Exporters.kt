package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The files the editor's export menu hands to the save panels. */
object Exporters {
    /** The paper's bibliography as the bytes of a .bib file. */
    fun bibtex(paper: Paper): ByteArray = paper.toBibTeX().encodeToByteArray()

    /** The one cache file the PDF export writes and the save panel's callback copies out. */
    fun pdfFile(context: Context): File = File(context.cacheDir, "export.pdf")

    /**
     * Typeset [paper] as the preview does (Typst source, refs.bib, font faces, figure files) into
     * [pdfFile]. On failure the healed [md] is saved where the user can reach it, in the app's
     * external documents folder under [mdFileName], and null comes back.
     */
    suspend fun pdfToCache(context: Context, md: String, paper: Paper): Uri? {
        val source = paper.toTypst()
        val bibtex = paper.toBibTeX()
        return withContext(Dispatchers.IO) {
            val faces = loadFontFaces(context, paper.font)
            val images = Images.figuresFor(context, paper)
            when (val r = NativeEngine.compile(source, bibtex, faces, images)) {
                is NativeEngine.Result.Pdf ->
                    runCatching { Uri.fromFile(pdfFile(context).apply { writeBytes(r.bytes) }) }.getOrNull()
                is NativeEngine.Result.Failed -> {
                    val docs = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    runCatching { File(docs, mdFileName(paper)).writeText(md) }
                    null
                }
            }
        }
    }
}

/** Resolves `[@key]` / `[@key, supplement]` citations in exported Markdown. */
object HybridEngine {
    private val Cite = Regex("""\[@([^\],\s]+)(?:, ([^\]]*))?]""")

    /**
     * Each citation of a key in [refs] becomes its marker under [style], numbered as citeSource
     * numbers (library position + 1), with the supplement folded in as [Span.display] does; unknown
     * keys stay. The works cited follow under "References", in library order.
     */
    fun heal(markdown: String, refs: List<Reference>, style: CiteStyle): String {
        val cited = sortedSetOf<Int>()
        val body = Cite.replace(markdown) { m ->
            val i = refs.indexOfFirst { it.key == m.groupValues[1] }
            if (i < 0) return@replace m.value
            cited += i
            Span.Citation(refs[i].key, marker(style, refs[i], i + 1), m.groupValues[2]).display
        }
        if (cited.isEmpty()) return body
        // Author styles print no number in the text, so their list carries none either.
        val numbered = style.family != CiteFamily.AuthorDate && style.family != CiteFamily.Author
        return body.trimEnd() + "\n\n## References\n\n" + cited.joinToString("") { i ->
            val ref = refs[i]
            val tail = listOf(ref.journal, ref.locator).filter { it.isNotBlank() }.joinToString(", ")
            "- " + (if (numbered) marker(style, ref, i + 1) + " " else "") + ref.author +
                (if (ref.year > 0) " (${ref.year})" else "") + ". *${ref.title}*." +
                (if (tail.isNotEmpty()) " $tail." else "") + "\n"
        }
    }
}

/** The export's file name: the title cut to 40 characters, as the PDF export names its file. */
fun mdFileName(paper: Paper): String = paper.title.take(40).ifEmpty { "Document" } + ".md"

fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/** Backslash before what Markdown reads as markup; `|` too, which would cut a table cell. */
private fun escapeMarkdown(s: String): String = s.replace(Regex("""([\\`*_\[\]|])"""), """\\$1""")

/** The paper as Markdown, block for block as [toTypst] maps it; citations stay `[@key]` for heal. */
val Paper.markdown: String
    get() = buildString {
        if (page.showTitle) append("# ${escapeMarkdown(title)}\n\n")
        for (block in blocks) {
            val body = block.spans.joinToString("") { span ->
                when (span) {
                    is Span.Text -> {
                        val s = escapeMarkdown(span.text)
                        if (span.marks.bold && span.marks.italic) "***$s***"
                        else if (span.marks.bold) "**$s**"
                        else if (span.marks.italic) "*$s*"
                        else s
                    }
                    is Span.Citation -> if (span.supplement.isBlank()) "[@${span.key}]" else "[@${span.key}, ${span.supplement}]"
                    // Pandoc's inline footnote, the Markdown that citations of this form belong to.
                    is Span.Footnote -> "^[${escapeMarkdown(span.text)}]"
                    is Span.Math -> "$${span.tex}$"
                }
            }
            when (block.kind) {
                BlockKind.Title, BlockKind.Heading1 -> append("# $body\n")
                BlockKind.Heading2 -> append("## $body\n")
                BlockKind.Bullet -> append("- $body\n")
                BlockKind.Ordered -> append("1. $body\n")
                BlockKind.Quote, BlockKind.Callout -> append("> $body\n")
                BlockKind.Code -> append("```\n${block.plain()}\n```\n")
                BlockKind.Body -> append("$body\n")
                BlockKind.Figure -> block.figure?.let { f ->
                    append("![${escapeMarkdown(f.caption)}](${f.file}){width=${f.widthPercent}%}\n")
                }
                BlockKind.Table -> block.table?.let { t ->
                    // A pipe table needs a header line; without a header row it is left blank.
                    fun row(cells: List<String>) = cells.joinToString(" | ", "| ", " |\n")
                    val rows = (0 until t.rows).map { r -> (0 until t.cols).map { c -> escapeMarkdown(t.cell(r, c)) } }
                    append(row(if (t.headerRow) rows.firstOrNull().orEmpty() else List(t.cols) { "" }))
                    append(row(List(t.cols) { "---" }))
                    rows.drop(if (t.headerRow) 1 else 0).forEach { append(row(it)) }
                    if (t.caption.isNotBlank()) append("\nTable: ${escapeMarkdown(t.caption)}\n")
                }
                BlockKind.MathBlock -> append("$$ ${block.plain()} $$\n")
                BlockKind.PageBreak -> append("---\n")
                BlockKind.Toc -> append("[TOC]\n")
            }
            append('\n')
        }
    }

/**
 * The .ref.md export: the healed Markdown, then each reference the paper cites with the page
 * supplements it is cited with (the only page data the model holds).
 */
fun pageReferenced(md: String, paper: Paper): String {
    val citations = paper.blocks.flatMap { it.spans }.filterIsInstance<Span.Citation>()
    val cited = paper.library.withIndex().filter { (_, ref) -> citations.any { it.key == ref.key } }
    return md.trimEnd() + "\n\n## Pages cited\n\n" + cited.joinToString("") { (i, ref) ->
        val pages = citations.filter { it.key == ref.key && it.supplement.isNotBlank() }.map { it.supplement }.distinct()
        "- ${marker(paper.style, ref, i + 1)} *${ref.title}*: ${pages.joinToString("; ").ifEmpty { "no page given" }}\n"
    }
}
