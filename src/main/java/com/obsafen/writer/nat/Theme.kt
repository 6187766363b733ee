/*
 * Supplies a light and dark color palette, each color chosen per access from one shared Compose
 * state flag.
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Editorial palette with a paired dark mode.
 */
object Theme {
    /**
     * Snapshot state, so setting it recomposes composables that read any color below.
     */
    var dark by mutableStateOf(false)

    /**
     * Each getter returns the dark hex when dark is true, else the light one.
     */
    val parchment get() = if (dark) Color(0xFF13100D) else Color(0xFFF4EDE2); val surface get() = if (dark) Color(0xFF211C17) else Color(0xFFFBF7EF)
    val ink get() = if (dark) Color(0xFFEDE4D6) else Color(0xFF1A1613); val muted get() = if (dark) Color(0xFF9C9384) else Color(0xFF6B6558)
    val rubric get() = if (dark) Color(0xFFE08472) else Color(0xFFA8322A); val valid get() = if (dark) Color(0xFF6FB07C) else Color(0xFF2F6B3A)
    val ochre get() = if (dark) Color(0xFFC9A45E) else Color(0xFF8A6D2F)
}
