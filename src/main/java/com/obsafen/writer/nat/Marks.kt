package com.obsafen.writer.nat

/** The inline marks a run of text can carry. */
data class Marks(val bold: Boolean = false, val italic: Boolean = false)
