/*
 * Keeps one writing project in Compose snapshot state: constructor values only seed the observable
 * fields and lists, so composables that read them recompose on change. Style and font are resolved
 * from stored ids on each read, and words() counts words over the blocks' plain text.
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A writing project: an ordered list of blocks plus its style and library. */
class Paper(
    val id: String,
    title: String,
    blocks: List<Block>,
    library: List<Reference> = emptyList(),
    styleId: String = DefaultStyle.id,
    fontName: String = DefaultFont.name,
    page: PageSetup = PageSetup(),
    arguments: List<ArgumentCard> = emptyList(),
    canvas: List<CanvasCard> = emptyList(),
    canvasLinks: List<CanvasLink> = emptyList(),
    canvasTopic: String = "",
    zoteroUri: String = "",
) {
    var title: String by mutableStateOf(title)
    /**
     * Copies the given blocks into a fresh state list, so later edits to the caller's list do not
     * reach it.
     */
    val blocks = mutableStateListOf<Block>().also { it.addAll(blocks) }
    val library = mutableStateListOf<Reference>().also { it.addAll(library) }
    var styleId: String by mutableStateOf(styleId)
    var fontName: String by mutableStateOf(fontName)
    var page: PageSetup by mutableStateOf(page)
    val arguments = mutableStateListOf<ArgumentCard>().also { it.addAll(arguments) }
    val canvas = mutableStateListOf<CanvasCard>().also { it.addAll(canvas) }
    val canvasLinks = mutableStateListOf<CanvasLink>().also { it.addAll(canvasLinks) }
    var canvasTopic: String by mutableStateOf(canvasTopic)
    var zoteroUri: String by mutableStateOf(zoteroUri)

    /**
     * Looked up on every read, so setting styleId is enough to switch style.
     */
    val style: CiteStyle get() = styleById(styleId)
    val font: FontFamily get() = fontByName(fontName)

    // Counts whitespace-separated words across every block.
    fun words(): Int {
        var count = 0
        for (b in blocks) {
            val text = b.plain()
            // Reset for each block, so the end of a block always ends a word; "a  bc d" counts 3.
            var inWord = false
            for (ch in text) {
                if (ch.isWhitespace()) {
                    inWord = false
                } else if (!inWord) {
                    inWord = true
                    count++
                }
            }
        }
        return count
    }
}
