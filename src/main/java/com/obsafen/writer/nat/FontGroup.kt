package com.obsafen.writer.nat

/** A labelled set of font families. */
data class FontGroup(val label: String, val fonts: List<FontFamily>)
