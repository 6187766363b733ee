package com.obsafen.writer.nat

/** A font family with its font [files]; [note] is optional free text, or null. */
data class FontFamily(val name: String, val files: List<String>, val note: String? = null, val translit: Boolean = true)
