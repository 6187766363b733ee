package com.obsafen.writer.nat

/**
 * One row of the document's outline. [endIndex] defaults to [blockIndex]
 * and [words] to zero.
 */
data class OutlineEntry(
    val blockIndex: Int,
    val level: Int,
    val text: String,
    val words: Int = 0,
    val endIndex: Int = blockIndex,
)
