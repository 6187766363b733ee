/*
 * Turns a Paper into a BibTeX bibliography and a Typst source, and shows the compiled pages on
 * screen. PagePreview watches the paper's typesetFingerprint, debounces it, and passes each value
 * to PagePreviewCollector along with the state holders working, generation, rendered and failure
 * that it shares with the UI. writePdf stores PDF bytes as a generation-numbered cache file and
 * counts its pages into a Rendered. PageImage decodes one page of that file through renderPage.
 * The composable shows pages first, then a Typst error, then a spinner.
 */
package com.obsafen.writer.nat

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext

/** Serialize the paper's bibliography as BibTeX, for refs.bib. */
fun Paper.toBibTeX(): String = library.joinToString("\n\n") { ref ->
    val kind = when (ref.type) {
        RefType.Article -> "article"
        RefType.Book -> "book"
        // Ayah, Hadith and Tafsir share the generic misc entry type, so their locator is what
        // tells them apart, written as howpublished.
        RefType.Ayah, RefType.Hadith, RefType.Tafsir -> "misc"
    }
    buildString {
        append("@$kind{${ref.key},\n")
        append("  author = {${ref.author}},\n")
        append("  title = {${ref.title}},\n")
        // Author and title are always written, even when blank; journal and locator are skipped
        // when blank, and year when not positive, so a year of 0 leaves no year line.
        if (ref.journal.isNotBlank()) append("  journal = {${ref.journal}},\n")
        if (ref.locator.isNotBlank()) append("  howpublished = {${ref.locator}},\n")
        if (ref.year > 0) append("  year = {${ref.year}},\n")
        append("}")
    }
}

/**
 * Serialize the paper to Typst. The page setup and fonts become the preamble,
 * followed by the title, the blocks and the bibliography.
 */
fun Paper.toTypst(): String = buildString {
    // The preamble comes first so the page and font settings apply to everything after it.
    append(page.toTypstPreamble(font))
    append('\n')
    if (page.showTitle) {
        append("#align(center)[#text(1.5em, weight: \"bold\")[${escapeTypst(title)}]]\n\n")
    }
    for (block in blocks) {
        val body = block.spans.joinToString("") { span ->
            when (span) {
                is Span.Text -> {
                    // Escaping happens before the emphasis markers are added, so the markers
                    // themselves are not passed through escapeTypst.
                    var s = escapeTypst(span.text)
                    // Bold plus italic nests both markers, so "hi" becomes "*_hi_*".
                    if (span.marks.bold && span.marks.italic) s = "*_${s}_*"
                    else if (span.marks.bold) s = "*$s*"
                    else if (span.marks.italic) s = "_${s}_"
                    // Runs containing Arabic letters get the Quran face, right to left.
                    if (span.text.any { it.code in 0x0600..0x06FF }) {
                        // The test reads the raw span text, and the wrapper goes outside any
                        // emphasis; one Arabic character in a mixed run puts the whole run in the
                        // Arabic face.
                        s = "#text(font: \"Amiri Quran\", lang: \"ar\", dir: rtl)[$s]"
                    }
                    s
                }
                is Span.Citation -> if (span.supplement.isBlank()) {
                    "@${span.key}"
                } else {
                    "@${span.key}[${escapeTypst(span.supplement)}]"
                }
                is Span.Footnote -> "#footnote[${escapeTypst(span.text)}]"
                is Span.Math -> "$${span.tex}$"
            }
        }
        // Title and Heading1 both produce a level-one heading.
        when (block.kind) {
            BlockKind.Title -> append("= $body\n")
            BlockKind.Heading1 -> append("= $body\n")
            BlockKind.Heading2 -> append("== $body\n")
            BlockKind.Bullet -> append("- $body\n")
            BlockKind.Ordered -> append("+ $body\n")
            BlockKind.Quote -> append("#quote(block: true)[$body]\n")
            BlockKind.Callout -> append("#block(width: 100%, inset: (x: 10pt, y: 8pt), fill: rgb(\"#efe9da\"), stroke: (left: 2pt + rgb(\"#8c8477\")))[$body]\n")
            // Code and MathBlock use the block's plain text rather than the span body, so marks,
            // citations and footnotes inside them are not emitted.
            BlockKind.Code -> append("```\n${block.plain()}\n```\n")
            BlockKind.Body -> append("$body\n")
            BlockKind.Figure -> append("${block.figureTypst()}\n")
            BlockKind.Table -> append("${block.tableTypst()}\n")
            BlockKind.MathBlock -> append("$ ${block.plain()} $\n")
            BlockKind.PageBreak -> append("#pagebreak()\n")
            BlockKind.Toc -> append("#outline()\n")
        }
        // An empty line after every block makes Typst treat each block as its own paragraph.
        append('\n')
    }
    // The bibliography directive is emitted only when there are references, and it names the
    // refs.bib file that toBibTeX produces.
    if (library.isNotEmpty()) {
        append("#bibliography(\"refs.bib\", style: \"${style.typstName()}\")\n")
    }
}

/** Write the PDF to the cache and count its pages; null if that fails. */
internal suspend fun writePdf(cacheDir: File, pdf: ByteArray, generation: Int): Rendered? =
    withContext(Dispatchers.IO) {
        // Any I/O or PdfRenderer error becomes null, which the caller reports as unreadable.
        runCatching {
            // Drop earlier preview files before writing the new one.
            cacheDir.listFiles { f -> f.name.startsWith("preview-") }?.forEach { it.delete() }
            // The generation number gives each new PDF its own path, for example preview-3.pdf.
            // PageImage keys its bitmap on the File, so a new path clears the old page images.
            val file = File(cacheDir, "preview-$generation.pdf")
            file.writeBytes(pdf)
            // The renderer is opened only to read pageCount, and use closes both it and the
            // descriptor. A malformed PDF throws here and ends up as null.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer -> Rendered(file, renderer.pageCount) }
            }
        }.getOrNull()
    }

/** Render one page of the PDF at [widthPx] to a bitmap, off the main thread. */
private suspend fun renderPage(file: File, index: Int, widthPx: Int): Bitmap? =
    withContext(Dispatchers.Default) {
        // Any failure while opening or drawing yields null, so PageImage keeps showing its blank
        // placeholder.
        runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    if (index >= renderer.pageCount) return@runCatching null
                    renderer.openPage(index).use { page ->
                        val scale = widthPx.toFloat() / page.width
                        // The scale makes the page exactly widthPx wide. For example, a 595 by 842
                        // page at 1000 px gives a scale of about 1.68 and a height of 1415; the
                        // height is never below 1.
                        val bmp = Bitmap.createBitmap(
                            widthPx, (page.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888,
                        )
                        // A new ARGB_8888 bitmap is transparent, so it is filled with white first
                        // to give pages with no background a paper-white look.
                        bmp.eraseColor(android.graphics.Color.WHITE)
                        // With no clip and no transform, the whole page is scaled to fill the
                        // bitmap.
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bmp
                    }
                }
            }
        }.getOrNull()
    }

/** The pages as they will print, re-typeset when typesetFingerprint changes. */
@Composable
fun PagePreview(paper: Paper, cacheDir: File, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Subtracting 24dp matches the LazyColumn's 12dp content padding on each side.
    val widthPx = with(density) { (configuration.screenWidthDp.dp - 24.dp).toPx().toInt() }

    // Plain state holders, not delegates, because PagePreviewCollector writes them.
    val rendered = remember { mutableStateOf<Rendered?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(true) }
    val generation = remember { mutableStateOf(0) }

    // The first fingerprint is typeset at once; later edits wait for a 750 ms pause.
    LaunchedEffect(paper) {
        // This flag is reset whenever the effect restarts for a new paper instance, so each
        // paper's first fingerprint skips the delay.
        var first = true
        snapshotFlow { paper.typesetFingerprint() }
            .debounce {
                // A zero timeout emits the first value immediately; every later value waits until
                // 750 ms pass with no new fingerprint.
                if (first) {
                    first = false
                    0L
                } else {
                    750L
                }
            }
            .collect(PagePreviewCollector(paper, cacheDir, working, context, generation, rendered, failure))
    }

    val doc = rendered.value
    // The branches are checked in order. If none holds (no pages, no error, not working), nothing
    // is drawn.
    when {
        // The paged PDF is authoritative: if it exists, show it, even while a newer
        // preview is compiling. Never blank a received page for a pending one.
        doc != null && doc.pages > 0 -> LazyColumn(
            modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
        ) {
            // There is one lazy item per page, so pages off screen are composed only when scrolled
            // into view.
            items(doc.pages) { i -> PagePreviewItem(doc, i, widthPx) }
        }
        // Typst errors, shown in place of the page.
        failure.value != null -> Column(modifier.fillMaxSize().padding(18.dp)) {
            Text("Typst could not build this", color = Theme.rubric, fontWeight = FontWeight.Bold)
            Text(failure.value!!, color = Theme.muted, fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
        // The spinner shows only while no pages and no error are available.
        working.value -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            CircularProgressIndicator(color = Theme.rubric, modifier = Modifier.padding(40.dp))
        }
    }
}

/**
 * Shows one page of the PDF file, or a white placeholder until renderPage returns a bitmap. It
 * stays on the placeholder if renderPage returns null.
 */
@Composable
internal fun PageImage(file: File, index: Int, widthPx: Int) {
    // Keyed on file and index only: a new file or page clears the bitmap, while a width change
    // keeps the old image until the re-render finishes.
    val bitmap = remember(file, index) { mutableStateOf<Bitmap?>(null) }
    // The effect also restarts on widthPx, so a rotation re-renders the page at the new width.
    LaunchedEffect(file, index, widthPx) { bitmap.value = renderPage(file, index, widthPx) }
    val image = bitmap.value
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = "Page ${index + 1}",
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // A blank page-sized slot while the page decodes.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.7072136f)
                .background(Color.White),
        )
    }
}
