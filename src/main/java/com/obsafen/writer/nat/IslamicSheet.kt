package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Insert blocks into the paper right after the block at [afterIndex]. */
private fun insertBlocks(paper: Paper, afterIndex: Int, blocks: List<Block>) {
    // Clamping keeps the insert point in range. An afterIndex of -1 puts the blocks first, and one
    // past the end appends them. For example, afterIndex 2 with 5 blocks starts at 3.
    var at = (afterIndex + 1).coerceIn(0, paper.blocks.size)
    for (block in blocks) {
        paper.blocks.add(at, block)
        // Advancing the position keeps the inserted blocks in their given order.
        at++
    }
}

/** Add a source to the library (once) and build the in-text citation span for it. */
private fun citeSource(paper: Paper, reference: Reference): Span.Citation {
    // A key already in the library is not added again, so it keeps its first position and number.
    if (paper.library.none { it.key == reference.key }) paper.library.add(reference)
    val index = paper.library.indexOfFirst { it.key == reference.key }
    // The library position is zero-based, so index + 1 makes the first source number 1.
    return Span.Citation(reference.key, marker(paper.style, reference, index + 1), reference.locator)
}

/**
 * The document-level Islamic-sources sheet.
 *
 * Four tabs: Ayah, Hadith, Tafsir and Fatwa. Each one inserts its result into the paper
 * after the block at [afterIndex].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IslamicSheet(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    onBeforeInsert: () -> Unit = {},
) {
    var tab by remember { mutableStateOf("ayah") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // The key order here must match the tab list below, or the wrong tab is highlighted.
        TabRow(
            selectedTabIndex = listOf("ayah", "hadith", "tafsir", "fatwa").indexOf(tab),
            containerColor = surface, contentColor = rubric,
            tabs = {
                listOf("قرآن" to "ayah", "حديث" to "hadith", "تفسير" to "tafsir", "فتوى" to "fatwa")
                    .forEach { (label, key) ->
                        Tab(selected = tab == key, onClick = { tab = key },
                            text = { Text(label) })
                    }
            },
        )
        Box(
            modifier = Modifier.heightIn(max = 520.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Any key other than the first three shows the Fatwa tab.
            when (tab) {
                "hadith" -> HadithTab(paper, afterIndex, onDismiss, onBeforeInsert)
                "ayah" -> AyahTab(paper, afterIndex, onDismiss, onBeforeInsert)
                "tafsir" -> TafsirTab(paper, afterIndex, onDismiss, onBeforeInsert)
                else -> FatwaTab(paper, afterIndex, onDismiss, onBeforeInsert)
            }
        }
    }
}
