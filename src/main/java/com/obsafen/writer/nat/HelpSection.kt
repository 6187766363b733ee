/*
 * Shows the app's built-in guide as a scrolling modal bottom sheet. The guide is a fixed, private
 * list of sections. Each section is a title plus ordered term and explanation pairs. HelpSheet
 * walks that list in order and renders each section's header followed by its entries. The sheet
 * keeps no state of its own apart from its scroll position, and it reports closing only through
 * the caller's callback.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item order is display order, because the sheet renders each list as given; a section with an
 * empty list would show its header with nothing under it.
 */
data class HelpSection(val title: String, val items: List<Pair<String, String>>)

/** What the guide tells, one section per part of the app. */
private val guide = listOf(
    HelpSection("Library", listOf(
        "New paper" to "Starts an untitled paper in the citation style and typeface chosen in Settings.",
        "⋮ on a card" to "Rename or delete the paper. Deleting also removes its version history.",
        "Search" to "Shown once there are more than three papers; matches titles and text.",
        "Backups" to "Export writes every paper to one JSON file through the system save panel. Import reads such a file back; a paper with the same id is replaced, others are added.",
        "Saving" to "Papers save themselves on this device a moment after each edit.",
    )),
    HelpSection("Writing", listOf(
        "Blocks" to "A paper is a list of blocks: headings, body text, lists, quotes, code, callouts, figures, tables, math, page breaks and a table of contents.",
        "Enter and Backspace" to "Enter splits a block; Backspace at its start joins it to the one above.",
        "Block sheet" to "Turns a block into another kind, moves it up or down, duplicates or deletes it.",
        "Inline" to "Bold and italic over a selection; citations from the paper's sources, footnotes and inline math, each editable after insertion.",
        "Find" to "Finds text in the paper and steps through the matches.",
        "Undo and redo" to "Step back and forward through your edits.",
    )),
    HelpSection("Panes", listOf(
        "Preview" to "The paper typeset to PDF, page by page.",
        "Structure" to "The outline with word counts; tap a heading to jump there, move a section up or down.",
        "Sources" to "Search works and add them to works cited, add a reference by hand, paste BibTeX or link a .bib file.",
        "Arguments" to "Build arguments from patterns, check their structure, relate them and insert them into the paper.",
        "Canvas" to "A board of cards you can link, a timeline of dated cards, the paragraph order, and CSV import.",
    )),
    HelpSection("Sheets and exports", listOf(
        "Style, typeface, page" to "The chips under the title pick the citation style, the typeface and the page setup.",
        "Export" to "From the editor's ⋮ menu: a .bib file, a Markdown manuscript, a formatted PDF, or page-referenced Markdown.",
        "Version history" to "Also in that menu. Save a named checkpoint, restore one (the current version is saved first), hold one to delete it. A checkpoint is also taken the first time you open a paper each day.",
        "Islamic sources" to "Insert Qur'an verses, hadith with their grades, tafsir and fatwas, cited in the paper's library.",
        "Dictation" to "How to talk instead of typing with the keyboard you have, and where to get a better dictation app.",
    )),
)

/** The guide: what each screen of the app does, in the style of the settings sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpSheet(onDismiss: () -> Unit) {
    // Swiping the sheet away or tapping outside it only calls onDismiss, so the caller must stop
    // composing HelpSheet for it to actually close.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // The whole guide is one scrolling column so that every section stays reachable on short
        // screens; rememberScrollState keeps the scroll offset across recompositions while the
        // sheet is open.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            // Only the title gets a start inset here; each entry's column supplies its own
            // horizontal padding of 18 dp to match it.
            Text("Guide", color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 18.dp))
            // Sections come out in list order, each headed by SettingHeader with its title.
            guide.forEach { section ->
                SettingHeader(section.title)
                // Each pair is destructured so that first is the bold term and second is its
                // explanation.
                section.items.forEach { (term, explanation) ->
                    Column(Modifier.padding(horizontal = 18.dp, vertical = 4.dp)) {
                        // The term sits above its explanation, at 13 sp semibold against 12 sp
                        // muted.
                        Text(term, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(explanation, color = muted, fontSize = 12.sp)
                    }
                }
            }
            // navigationBarsPadding adds the system navigation bar's inset to this spacer's 8 dp
            // height, so the last entry can be scrolled clear of the bar.
            Spacer(Modifier.navigationBarsPadding().height(8.dp))
        }
    }
}
