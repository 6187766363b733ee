/*
 * Draws the editor's header in Compose from state holders and callbacks supplied by the caller,
 * with no state of its own beyond the remembered scroll positions. Calling an instance lays out
 * three stacked rows: a title bar whose overflow menu renames, exports or opens version history; a
 * scrollable row of style, font and page-size chips beside a status text; and the pane tabs.
 * Export items put the prepared content in pendingBytes and launch one of the three save launchers
 * with a suggested file name. The exportBusy and exportNote holders, set during exports, decide
 * what the status text shows.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Editor header: title bar with export menu, format chips with status text, and pane tabs.
internal class EditorScreenContent(
    val onBack: () -> Unit,
    val paper: Paper,
    val exportMenu: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val saveProject: ManagedActivityResultLauncher<String, Uri?>,
    val saveSource: ManagedActivityResultLauncher<String, Uri?>,
    val savePdf: ManagedActivityResultLauncher<String, Uri?>,
    val onRename: () -> Unit,
    val exportBusy: MutableState<Boolean>,
    val exportNote: MutableState<String?>,
    val pendingBytes: MutableState<ByteArray?>,
    val historySheet: MutableState<Boolean>,
    val onStyle: () -> Unit,
    val onFont: () -> Unit,
    val onPageSetup: () -> Unit,
    val style: CiteStyle,
    val font: FontFamily,
    val pane: MutableState<String>,
) {
  /**
   * As an operator, invoke lets an instance be drawn by calling it like a composable function.
   * Reads of the MutableState fields here make it recompose when they change.
   */
  @Composable
  operator fun invoke() {
    Column(
        Modifier
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
      Row(
          verticalAlignment = Alignment.CenterVertically,
      ) {
        TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        // weight(1f) gives the title whatever width the back and menu buttons leave, so a long
        // title is cut to one line rather than pushing the menu button off the row.
        Text(
            paper.title,
            style = TextStyle(color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            maxLines = 1,
        )
        Box {
          TextButton(onClick = { exportMenu.value = true }) { Icon(Icons.Filled.MoreVert, null) }
          // Whether the menu is open lives only in exportMenu. Each item sets it false before
          // doing its work, so the menu closes even when the work is launched in a coroutine.
          DropdownMenu(expanded = exportMenu.value, onDismissRequest = { exportMenu.value = false }) {
            DropdownMenuItem(
                text = { Text("Rename…") },
                onClick = {
                  exportMenu.value = false
                  onRename()
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Export bibliographic project (.bib)") },
                onClick = {
                  exportMenu.value = false
                  val bib = Exporters.bibtex(paper)
                  if (paper.library.isEmpty()) {
                    // With an empty library no save dialog is launched and pendingBytes keeps its
                    // previous value.
                    toast(context, "No references to export")
                  } else {
                    // The name comes from mdFileName with every ".md" replaced, so "Essay.md"
                    // becomes "Essay.bib".
                    saveProject.launch(mdFileName(paper).replace(".md", ".bib"))
                    pendingBytes.value = bib
                  }
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Export manuscript for peer review (Markdown)") },
                onClick = {
                  exportMenu.value = false
                  scope.launch {
                    // While true, the status text in the second row shows "Exporting…" instead of
                    // the word count.
                    exportBusy.value = true
                    // The healed text is built from the paper's markdown, library and style at the
                    // moment of the tap, so edits made afterwards do not reach this export.
                    val md = HybridEngine.heal(paper.markdown, paper.library, paper.style)
                    // The bytes are stored before the save dialog is launched, so they are already
                    // in place when a file is chosen.
                    pendingBytes.value = md.encodeToByteArray()
                    exportBusy.value = false
                    saveSource.launch(mdFileName(paper))
                  }
                },
            )
            DropdownMenuItem(
                text = { Text("Export formatted PDF") },
                onClick = {
                  exportMenu.value = false
                  scope.launch {
                    exportBusy.value = true
                    val md = HybridEngine.heal(paper.markdown, paper.library, paper.style)
                    // The returned Uri is only checked against null here; the PDF launcher
                    // receives just a suggested name.
                    val uri = Exporters.pdfToCache(context, md, paper)
                    exportBusy.value = false
                    // take(40) caps the suggested name, so a 55-character title keeps its first 40
                    // characters. An empty title falls back to "Document".
                    if (uri != null) savePdf.launch(paper.title.take(40).ifEmpty { "Document" })
                    else exportNote.value = "Couldn't build PDF → saved .md"
                  }
                },
            )
            DropdownMenuItem(
                text = { Text("Export page-referenced (.ref.md)") },
                onClick = {
                  exportMenu.value = false
                  if (paper.library.isEmpty()) {
                    toast(context, "No references to export")
                  } else {
                    scope.launch {
                      // The page-referenced text is built from the healed markdown, and its name
                      // turns "Essay.md" into "Essay.ref.md".
                      val md = pageReferenced(HybridEngine.heal(paper.markdown, paper.library, paper.style), paper)
                      pendingBytes.value = md.encodeToByteArray()
                      saveSource.launch(mdFileName(paper).replace(".md", ".ref.md"))
                    }
                  }
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Version history…") },
                onClick = {
                  exportMenu.value = false
                  historySheet.value = true
                },
            )
          }
        }
      }
      Row(
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // The chips get the width left over from the status text and scroll sideways, so adding
        // chips never squeezes the status out of view.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          AssistChip(
              onClick = onStyle,
              label = { Row { Text(style.label.substringBefore(" ("), fontWeight = FontWeight.Medium) } },
          )
          Spacer(Modifier.width(6.dp))
          AssistChip(
              onClick = onFont,
              label = { Row { Text(font.name) } },
          )
          Spacer(Modifier.width(6.dp))
          AssistChip(
              onClick = onPageSetup,
              label = { Row { Text(labelOf(PaperSizes, paper.page.paperSize)) } },
          )
          Spacer(Modifier.width(6.dp))
        }
        // The status text has a fixed priority: busy first, then a pending note, then the word
        // count. Tapping a note clears it, which brings back the word count.
        if (exportBusy.value) Text("Exporting…", fontSize = 12.sp, color = Rubric, maxLines = 1)
        else if (exportNote.value != null) Text(exportNote.value ?: "", fontSize = 12.sp, color = Rubric, maxLines = 1, modifier = Modifier.clickable { exportNote.value = null })
        else Text("${paper.words()} words", fontSize = 12.sp, color = Muted, maxLines = 1)
      }
      // The scroll state is held here rather than inside the row, so ScrollHint can read the same
      // position the tab row uses.
      val tabScroll = rememberScrollState()
      Row(Modifier.fillMaxWidth().horizontalScroll(tabScroll).padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        PaneTabs(
            pane.value,
            { pane.value = it },
        )
        // The hint sits inside the scrolling row, so it moves with the tabs and appears after the
        // last one.
        ScrollHint(tabScroll, Muted)
      }
    }
  }
}

/** The editor's panes, in tab order; the first is the writing surface. */
internal val Panes = listOf("Write", "Preview", "Structure", "Sources", "Arguments", "Canvas")

/** The pane tabs: one segmented button per pane. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PaneTabs(selected: String, onSelect: (String) -> Unit) {
  // The index and Panes.size passed to itemShape give the first and last buttons their rounded
  // outer ends. Selection is matched by name, so a pane value that is not in Panes leaves every
  // button unselected.
  SingleChoiceSegmentedButtonRow {
    Panes.forEachIndexed { i, name ->
      SegmentedButton(
          selected = name == selected,
          onClick = { onSelect(name) },
          shape = SegmentedButtonDefaults.itemShape(i, Panes.size),
      ) { Text(name, fontSize = 12.sp, maxLines = 1) }
    }
  }
}

/** "more →" while the tab row can still scroll further. */
@Composable
internal fun ScrollHint(state: ScrollState, color: Color) {
  // canScrollForward is false once the row reaches its end or when all tabs already fit, and in
  // both cases the hint is not drawn.
  if (state.canScrollForward) Text("more →", color = color, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
}
