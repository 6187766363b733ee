/*
 * Renders one paper as a library card showing its title, a short excerpt, a metadata line and an
 * overflow menu for rename and delete. PaperCard supplies the clickable card and its colours, then
 * builds a PaperCardContent and calls its Content inside the card's column scope. Menu choices are
 * passed back through the callbacks, while tapping elsewhere on the card triggers the open action.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isNotBlank
import kotlin.text.substringBefore
import kotlin.text.take

/**
 * Holds one paper and its two menu callbacks, and each callback receives that paper; Content needs
 * a ColumnScope receiver, so it can only be called inside column-scoped content such as a Card
 * body.
 */
internal class PaperCardContent(
    private val paper: Paper,
    private val onRename: (Paper) -> Unit,
    private val onDelete: (Paper) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The weight gives this column all the row width the menu button does not use, which
            // keeps the button at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = paper.title, style = TextStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold))
                // First non-blank, non-TOC block gives the excerpt
                val excerpt = paper.blocks.firstOrNull { it.summary().isNotBlank() && it.kind != BlockKind.Toc }?.summary()?.take(96).orEmpty()
                // A 150-character summary is cut to its first 96 characters and then wrapped to
                // two lines at most; if no block qualifies, the excerpt is empty and no text is
                // shown.
                if (excerpt.isNotBlank()) Text(text = excerpt, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp), maxLines = 2)
                // For example, 1200 words, 3 references and a label "Alpha (note)" give "1200
                // words · 3 refs · Alpha"; a label without " (" is shown whole.
                val meta = buildString {
                    append("${paper.words()} words")
                    if (paper.library.isNotEmpty()) append(" · ${paper.library.size} refs")
                    append(" · ${styleById(paper.styleId).label.substringBefore(" (")}")
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = meta, color = muted, fontSize = 11.sp)
                }
            }
            // The open flag is remembered for this card's place in the composition and starts
            // closed.
            var menuOpen by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { menuOpen = true }) { Text("⋮", color = ink, fontSize = 16.sp) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Rename") }, onClick = {
                        menuOpen = false
                        onRename(paper)
                    })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                        menuOpen = false
                        onDelete(paper)
                    })
                }
            }
        }
    }
}

/** One paper in the library: the card around [PaperCardContent]; tapping it opens the paper. */
@Composable
internal fun PaperCard(paper: Paper, onOpen: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    Card(
        onClick = onOpen,
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(bottom = 10.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
    ) {
        // The lambdas ignore the Paper they receive, because PaperCard's callbacks are already
        // tied to this paper.
        with(PaperCardContent(paper, { onRename() }, { onDelete() })) { Content() }
    }
}
