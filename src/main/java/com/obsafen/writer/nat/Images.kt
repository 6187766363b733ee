/*
 * Copies a picked image into a private "images" folder under the app's files directory and gives
 * back only the generated file name for the document to store. `save` reads the whole stream on
 * the IO dispatcher, picks an extension from the resolver's MIME type and writes the bytes. `file`
 * and `figuresFor` turn stored names back into files through the same folder. `collectGarbage`
 * deletes every file there that no block figure names.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Figures are real files, not bytes kept in the document. An image dropped
 * in is copied out of the picker into our own storage, and the document keeps
 * only the file NAME.
 */
object Images {

    /**
     * `mkdirs` runs on every call, so callers never create the folder first; it simply returns
     * false when the folder already exists.
     */
    fun dir(context: Context): File = File(context.filesDir, "images").apply { mkdirs() }

    /** Copies [uri] into our own storage, returning the file name to record, or null. */
    suspend fun save(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream becomes an error here, which `runCatching` turns into a null result
            // from `save`.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("could not open that image")
            val mime = context.contentResolver.getType(uri)
            // Any other or null MIME type falls back to "jpg", so both image/jpeg and image/heic
            // are saved as .jpg.
            val ext = when (mime) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                "image/svg+xml" -> "svg"
                else -> "jpg"
            }
            // The suffix is the byte count modulo 100000. For example, a 1234567-byte image saved
            // at millis 1700 becomes "fig-1700-34567.png".
            val name = "fig-${System.currentTimeMillis()}-${bytes.size % 100000}.$ext"
            File(dir(context), name).writeBytes(bytes)
            name
        }.getOrNull()
    }

    /** The file behind a stored figure name. */
    fun file(context: Context, name: String): File = File(dir(context), name)

    /**
     * Reads every figure referenced by [paper] back into memory, paired with
     * its file name.
     */
    fun figuresFor(context: Context, paper: Paper): List<Pair<String, ByteArray>> {
        // `distinct` reads a figure used by several blocks only once.
        val names = paper.blocks.mapNotNull { it.figure?.file }.distinct()
        return names.mapNotNull { name ->
            runCatching { name to file(context, name).readBytes() }.getOrNull()
            // A figure whose file can't be read is simply omitted.
        }
    }

    /**
     * Removes figure files that none of [papers] still references. Without
     * this the images dir only grows.
     */
    fun collectGarbage(context: Context, papers: List<Paper>) {
        // The live set spans every given paper, so the list must hold all papers or their figures
        // are deleted.
        val live = papers.flatMap { paper -> paper.blocks.mapNotNull { it.figure?.file } }.toSet()
        runCatching {
            // `listFiles` may return null; that and any delete failure end quietly.
            dir(context).listFiles()?.filter { it.name !in live }?.forEach { it.delete() }
        }
    }
}
