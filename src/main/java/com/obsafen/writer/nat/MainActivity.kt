/*
 * Starts the app edge to edge and then shows the Compose `ScholarApp` screen.
 */
package com.obsafen.writer.nat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Preferences load before `setContent`, so the first composition sees them.
        Prefs.load(this)
        setContent { ScholarApp() }
    }
}

/**
 * These are getters rather than stored values, so every read picks up the current Theme state
 * instead of a copy taken at startup.
 */
val Rubric get() = Theme.rubric
val Ink get() = Theme.ink
private val Parchment get() = Theme.parchment
val Surface get() = Theme.surface
val Muted get() = Theme.muted

@Composable
fun ScholarApp() {
    val sysDark = isSystemInDarkTheme()
    // Any value other than "dark" or "light" follows the system setting.
    val dark = when (Prefs.theme) { "dark" -> true; "light" -> false; else -> sysDark }
    // Set before the colour scheme is built, because the getters above read from Theme on every
    // access.
    Theme.dark = dark
    val colors = if (dark) darkColorScheme(
        primary = Rubric, onPrimary = Color(0xFF2A1512),
        background = Parchment, onBackground = Ink,
        surface = Surface, onSurface = Ink,
        surfaceVariant = Surface, onSurfaceVariant = Muted,
    ) else lightColorScheme(
        primary = Rubric, onPrimary = Color.White,
        background = Parchment, onBackground = Ink,
        surface = Surface, onSurface = Ink,
        surfaceVariant = Parchment, onSurfaceVariant = Muted,
    )
    MaterialTheme(colorScheme = colors) { AppNavHost() }
}

@Composable
fun PapersScreen(
    papers: List<Paper>, notice: String?, onOpen: (Paper) -> Unit, onNew: () -> Unit,
    onImport: () -> Unit, onExport: () -> Unit, canExport: Boolean,
    tablesWillFlatten: Boolean, onDismissNotice: () -> Unit,
    onRename: (Paper) -> Unit, onDelete: (Paper) -> Unit,
    search: String, onSearchChange: (String) -> Unit,
    onGuide: () -> Unit, onSettings: () -> Unit,
) {
    Scaffold(
        containerColor = Parchment,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNew,
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("New paper") },
                containerColor = Rubric, contentColor = Color.White,
            )
        },
    ) { padding ->
        val shown = if (search.isBlank()) papers else papers.filter {
            // A paper matches if its title or the plain text of any block contains the query,
            // ignoring case; a whitespace-only query counts as blank and shows everything.
            it.title.contains(search, ignoreCase = true) ||
                it.blocks.any { b -> b.plain().contains(search, ignoreCase = true) }
        }
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header is always the first item, so the search field stays reachable even when
            // nothing matches.
            item {
                with(PapersItemContent(papers, search, onSearchChange, tablesWillFlatten, notice,
                    onGuide, onSettings, onImport, onExport, canExport, onDismissNotice)) { Content() }
            }
            if (shown.isEmpty() && search.isNotBlank()) {
                item { EmptySearch(search) }
            }
            // Keys must be unique; LazyColumn throws on duplicate paper ids.
            if (papers.isEmpty()) item { EmptyLibrary() }
            else items(shown, key = { it.id }) { p ->
                PaperCard(p, { onOpen(p) }, { onRename(p) }, { onDelete(p) })
            }
        }
    }
}

/** Shown under the header when the search matches no paper. */
@Composable
private fun EmptySearch(search: String) {
    Text("No paper matches “$search”.", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
}

/** Shown when the library holds no paper at all. */
@Composable
private fun EmptyLibrary() {
    Text("No papers yet — tap New paper to start one.", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
}
