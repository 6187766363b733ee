/*
 * Shows a modal settings sheet that reads and writes defaults through Prefs, reports disk usage
 * and lists engine, font and style counts. On first composition a coroutine sums several app
 * folders on the IO dispatcher and stores the result in a state triple, and until it finishes the
 * storage rows read 0 B. Each Change button sets a flag that composes a style or font picker;
 * picking saves the choice through Prefs and clears the flag. The recursive sizeOf and the decimal
 * human formatter back the storage rows.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings sheet: appearance, the defaults new papers start with, storage usage and
 * information about the app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(papers: List<Paper>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // These two flags are independent, and each one alone decides whether its picker sheet is
    // composed below the main sheet.
    var pickingStyle by remember { mutableStateOf(false) }
    var pickingFont by remember { mutableStateOf(false) }

    // Storage figures are computed off the main thread — summing them means walking
    // the filesystem, and that should never land on the UI thread.
    // (library, extras, cache)
    var usage by remember { mutableStateOf<Triple<Long, Long, Long>?>(null) }
    // Keyed on Unit, this runs once each time the sheet enters composition, so the figures stay as
    // they were when it opened even if papers change later.
    LaunchedEffect(Unit) {
        usage = withContext(Dispatchers.IO) {
            val root = File(context.filesDir, "papers")
            // Figures live in files/images (Images) and checkpoints in files/checkpoints
            // (Checkpoints). A missing folder counts as 0.
            val refs = sizeOf(File(context.filesDir, "images")) + sizeOf(File(context.filesDir, "checkpoints"))
            val cache = sizeOf(File(context.cacheDir, "previews"))
            // The total adds the figures and history to the papers folder, so the first row is the
            // whole library, and the second row is part of it, not extra to it.
            val total = sizeOf(root) + refs
            // The order (total, refs, cache) must match first, second and third as read in the
            // Storage rows.
            Triple(total, refs, cache)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            Text("Settings", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 18.dp))

            SettingHeader("Appearance")
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                // A chip shows as selected only when Prefs.theme equals its id, so a stored value
                // other than these three leaves no chip selected.
                listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (id, label) ->
                    FilterChip(
                        selected = Prefs.theme == id,
                        onClick = { Prefs.setTheme(context, id) },
                        label = { Text(label, fontSize = 11.sp) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }

            SettingHeader("New papers start as")
            ListItem(
                headlineContent = { Text("Citation style", color = ink) },
                supportingContent = { Text(styleById(Prefs.defaultStyleId).label, color = muted) },
                trailingContent = {
                    TextButton(onClick = { pickingStyle = true }) { Text("Change") }
                },
                colors = ListItemDefaults.colors(containerColor = surface),
            )
            ListItem(
                headlineContent = { Text("Typeface", color = ink) },
                supportingContent = { Text(fontByName(Prefs.defaultFontName).name, color = muted, fontFamily = fontByName(Prefs.defaultFontName).compose) },
                trailingContent = {
                    TextButton(onClick = { pickingFont = true }) { Text("Change") }
                },
                colors = ListItemDefaults.colors(containerColor = surface),
            )
            Text(
                "Papers you have already written keep their own style and typeface — this only decides what the next one opens with.",
                modifier = Modifier.padding(horizontal = 18.dp),
                color = muted, fontSize = 11.sp,
            )

            SettingHeader("Storage")
            // Reading the state into a local once gives all three rows the same snapshot; while it
            // is still null they each fall back to 0, shown as "0 B".
            val u = usage
            // The count comes from the list passed in, while the size comes from disk, so the two
            // can differ if the folder holds files the list does not cover.
            SettingRow("${papers.size} papers", human(u?.first ?: 0L))
            SettingRow("Figures and history", human(u?.second ?: 0L))
            SettingRow("Compiled previews (cache)", human(u?.third ?: 0L))
            Text(
                "The app is large because the fonts and the Typst compiler are inside it rather than downloaded — that is what makes it work with no connection.",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = muted, fontSize = 11.sp,
            )

            SettingHeader("About")
            SettingRow("Typst engine", NativeEngine.describe())
            SettingRow("Fonts available", "${FontLibrary.size} families")
            SettingRow("Citation styles", "${AllStyles.size}")

            // navigationBarsPadding adds the system bar inset to the 8 dp height, so the last row
            // is not drawn under the navigation bar.
            Spacer(Modifier.navigationBarsPadding().height(8.dp))
        }
    }

    // The pickers are composed outside the main sheet's content, so they appear as separate
    // sheets; onPick saves and closes, while onDismiss only closes and leaves the default
    // unchanged.
    if (pickingStyle) {
        StylePickerSheet(
            current = styleById(Prefs.defaultStyleId),
            onPick = { s -> Prefs.setDefaultStyle(context, s.id); pickingStyle = false },
            onDismiss = { pickingStyle = false },
        )
    }
    if (pickingFont) {
        FontPickerSheet(
            current = fontByName(Prefs.defaultFontName),
            onPick = { f -> Prefs.setDefaultFont(context, f.name); pickingFont = false },
            onDismiss = { pickingFont = false },
        )
    }
}

@Composable
internal fun SettingHeader(text: String) {
    Text(text, color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 18.dp, top = 16.dp, bottom = 6.dp))
}

/**
 * weight(1f) lets the label take all the spare width, which pushes the value to the right edge
 * whatever its length.
 */
@Composable
private fun SettingRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = muted, fontSize = 12.sp)
    }
}

/**
 * Walks the tree depth-first: a missing path gives 0, a file gives its length, and a directory
 * gives the sum over its children. If listFiles returns null, for example on an I/O error, that
 * directory counts as 0. A folder holding files of 300 and 700 bytes plus an empty subfolder gives
 * 1000.
 */
internal fun sizeOf(file: File): Long {
    if (!file.exists()) return 0
    if (file.isFile) return file.length()
    return file.listFiles()?.sumOf { sizeOf(it) } ?: 0
}

/**
 * Uses decimal units, and integer division truncates: 1_999_999 shows as "1 MB", 1_500 as "1 KB"
 * and 999 as "999 B".
 */
private fun human(bytes: Long): String = when {
    bytes >= 1_000_000 -> "${bytes / 1_000_000} MB"
    bytes >= 1_000 -> "${bytes / 1_000} KB"
    else -> "$bytes B"
}
