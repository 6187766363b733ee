/*
 * Renders the top of the papers library as one lazy-list item, built only from the values passed
 * to the constructor: the paper list, search text, flags, an optional notice and a set of
 * callbacks. The class keeps no state of its own. Each user action, whether typing a search,
 * opening the guide or settings, importing, exporting or dismissing the notice, goes out through a
 * callback. The caller owns the search string and the notice, and must pass new values before any
 * change shows. The small private composables at the end supply the button and placeholder texts.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The library's header: Papers, the empty state, search, import/export, the flatten notice,
 * and the notice line.
 */
internal class PapersItemContent(
  private val papers: List<Paper>,
  private val search: String,
  private val onSearchChange: (String) -> Unit,
  private val tablesWillFlatten: Boolean,
  private val notice: String?,
  private val onGuide: () -> Unit,
  private val onSettings: () -> Unit,
  private val onImport: () -> Unit,
  private val onExport: () -> Unit,
  private val canExport: Boolean,
  private val onDismissNotice: () -> Unit,
) {
  /**
   * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list's
   * item block.
   */
  @Composable
  fun LazyItemScope.Content() {
    // The header is capped at 640dp wide and inset below the status bar, with 14dp of space under
    // it before the next item.
    Column(
      modifier = Modifier
        .widthIn(max = 640.dp)
        .statusBarsPadding()
        .padding(bottom = 14.dp),
    ) {
      // Title row with the guide and settings buttons.
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover row width, which pushes both buttons to the
        // row's end.
        Text(
          text = "Papers",
          modifier = Modifier.weight(1f),
          style = TextStyle(
            color = ink,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
          ),
        )
        TextButton(onClick = onGuide) { GuideLabel() }
        TextButton(onClick = onSettings) { SettingsLabel() }
      }
      // Paper count, or the empty-state line.
      Text(
        text = when (papers.size) {
          // Worked cases: 0 papers gives this line, 1 gives the singular form, and 5 gives "5
          // papers on this device."
          0 -> "Local-first — your papers stay on this device."
          1 -> "1 paper on this device."
          else -> "${papers.size} papers on this device."
        },
        modifier = Modifier.padding(top = 2.dp),
        color = muted,
        fontSize = 13.sp,
      )
      // Search appears only once there are more than three papers; import/export are always shown.
      if (papers.size > 3) {
        // A controlled field: it always shows search, and typing only calls onSearchChange, so the
        // text changes once the caller passes the new value. With 3 papers the field is absent;
        // with 4 it appears.
        OutlinedTextField(
          value = search,
          onValueChange = onSearchChange,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
          placeholder = { SearchLabel() },
          singleLine = true,
        )
      }
      Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
        // Import has no enabled flag, so unlike Export it is always clickable.
        OutlinedButton(onClick = onImport) { ImportLabel() }
        Spacer(Modifier.width(8.dp))
        // Stays visible; disabled unless export is possible.
        OutlinedButton(onClick = onExport, enabled = canExport) { ExportLabel() }
      }
      // Warns that backups carry tables as Typst source.
      if (tablesWillFlatten) {
        Text(
          text = "A paper here has a table. Backups carry tables as Typst source, because the " +
            "browser editor has no table block.",
          modifier = Modifier.padding(top = 8.dp),
          color = muted,
          fontSize = 11.sp,
        )
      }
      // Optional notice line. Tapping the line dismisses it.
      val line = notice
      if (line != null) {
      // The whole surface is clickable. It disappears only after the caller sets notice to null in
      // response to onDismissNotice.
      Surface(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clickable { onDismissNotice() },
          shape = RoundedCornerShape(8.dp),
          color = rubric.copy(alpha = 0.1f),
        ) {
          NoticeContent(line)
        }
      }
    }
  }
}

// The header's small texts.
@Composable
private fun GuideLabel() = Text("Guide", color = rubric)

@Composable
private fun SettingsLabel() = Text("Settings", color = rubric)

@Composable
private fun SearchLabel() = Text("Search titles and text", color = muted)

@Composable
private fun ImportLabel() = Text("Import backup")

@Composable
private fun ExportLabel() = Text("Export backup")

/** The notice line's text, inside its tinted surface. */
@Composable
private fun NoticeContent(line: String) =
  Text(line, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = ink, fontSize = 13.sp)
