package com.obsafen.writer.nat

/** A figure attached to a block: [file] is the image file, [caption] the
 *  caption and [widthPercent] how much of the text width the picture takes. */
data class FigureData(
    val file: String,
    val caption: String = "",
    val widthPercent: Int = 80,
)
