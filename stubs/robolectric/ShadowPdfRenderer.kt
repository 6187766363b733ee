/*
 * A STAND-IN for the host's PDF renderer. Robolectric's android.graphics.pdf.PdfRenderer has no native
 * part (PDFium), so it can't open any PDF. These shadows, registered in robolectric.properties, read an
 * uncompressed PDF (as the native engine's stand-in writes) from the file descriptor: its pages are its
 * /Type /Page objects, each sized by its /MediaBox in points as PdfRenderer gives it, and a page is
 * painted plainly: white, with the text strings of its content stream drawn line by line in a
 * monospaced face. It is no PDF renderer: no fonts, images, vector paths or compressed streams.
 */
package com.obsafen.writer.nat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** One page as read from the file: its size in points and the strings its content stream shows. */
class PdfPageText(val width: Int, val height: Int, val lines: List<String>, val size: Float, val lead: Float, val x: Float, val y: Float)

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var pages: List<PdfPageText>

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The caller owns the descriptor: it is read, not closed.
        val pdf = FileInputStream(input.fileDescriptor).apply { channel.position(0) }.readBytes().toString(Charsets.ISO_8859_1)
        if (!pdf.startsWith("%PDF-")) throw java.io.IOException("not a PDF")
        val objects = Regex("""(\d+) 0 obj(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(pdf)
            .associate { it.groupValues[1] to it.groupValues[2] }
        pages = objects.values.filter { Regex("""/Type\s*/Page(?![a-zA-Z])""").containsMatchIn(it) }.map { page ->
            val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)""").find(page)
                ?.groupValues?.drop(1)?.map { it.toFloat() } ?: listOf(0f, 0f, 612f, 792f)
            val stream = Regex("""/Contents\s+(\d+) 0 R""").find(page)?.let { objects[it.groupValues[1]] }
                ?.substringAfter("stream", "")?.substringBeforeLast("endstream").orEmpty()
            fun num(op: String, n: Int) = Regex("""([-\d.]+)\s+""".repeat(n) + op).find(stream)?.groupValues?.drop(1)?.map { it.toFloat() }
            val lines = Regex("""\(((?:\\.|[^\\)])*)\)""").findAll(stream).map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()
            val at = num("Td", 2) ?: listOf(box[0], box[3])
            PdfPageText((box[2] - box[0]).toInt(), (box[3] - box[1]).toInt(), lines, num("Tf", 1)?.get(0) ?: 10f, num("TL", 1)?.get(0) ?: 12f, at[0], at[1])
        }
    }

    @Implementation
    protected fun getPageCount(): Int = pages.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter(PdfRenderer::class.java, real),
            ClassParameter(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var page: PdfPageText
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        page = Shadow.extract<ShadowPdfRenderer>(renderer).pages[index]
        this.index = index
    }

    @Implementation protected fun getIndex(): Int = index
    @Implementation protected fun getWidth(): Int = page.width
    @Implementation protected fun getHeight(): Int = page.height

    /** Without a transform the page fills the bitmap, as PdfRenderer does. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val canvas = Canvas(destination)
        destClip?.let { canvas.clipRect(it) }
        if (transform != null) canvas.concat(transform)
        else canvas.scale(destination.width / page.width.toFloat(), destination.height / page.height.toFloat())
        canvas.drawRect(0f, 0f, page.width.toFloat(), page.height.toFloat(), Paint().apply { color = Color.WHITE })
        val paint = Paint().apply { color = Color.BLACK; typeface = Typeface.MONOSPACE; textSize = page.size; isAntiAlias = true }
        // PDF's y runs up from the bottom; each string is shown on the next line (the ' operator).
        page.lines.forEachIndexed { i, line -> canvas.drawText(line, page.x, page.height - page.y + (i + 1) * page.lead, paint) }
    }

    @Implementation
    protected fun close() {}
}
