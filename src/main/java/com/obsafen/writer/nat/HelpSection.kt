package com.obsafen.writer.nat

/**
 * Items keep list order; equality compares the title and every pair.
 */
data class HelpSection(val title: String, val items: List<Pair<String, String>>)
