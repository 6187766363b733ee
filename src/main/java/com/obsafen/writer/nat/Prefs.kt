/*
 * Keeps the theme, default style id and default font name as Compose observable state, mirrored
 * into a private SharedPreferences file. load copies stored values into state, using the defaults
 * for missing keys; each setter updates state first, then persists the value.
 */
package com.obsafen.writer.nat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Small theme + default style/font persistence, kept in observable state. */
object Prefs {
    private const val FILE = "writer-prefs"
    /**
     * Private setters mean code outside this object changes these values only through the set
     * functions, which keep state and storage in step.
     */
    var theme by mutableStateOf("system"); private set
    var defaultStyleId by mutableStateOf(DefaultStyle.id); private set
    var defaultFontName by mutableStateOf(DefaultFont.name); private set

    fun load(context: Context) {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        theme = p.getString("theme", "system") ?: "system"
        defaultStyleId = p.getString("styleId", DefaultStyle.id) ?: DefaultStyle.id
        defaultFontName = p.getString("fontName", DefaultFont.name) ?: DefaultFont.name
    }

    private fun put(context: Context, key: String, value: String) {
        // apply queues the write and returns before it reaches disk.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
    fun setTheme(context: Context, value: String) { theme = value; put(context, "theme", value) }
    fun setDefaultStyle(context: Context, id: String) { defaultStyleId = id; put(context, "styleId", id) }
    fun setDefaultFont(context: Context, name: String) { defaultFontName = name; put(context, "fontName", name) }
}
