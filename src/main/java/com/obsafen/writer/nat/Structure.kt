/*
 * Turns a paper's blocks into a flat outline and shows it as a list you can tap and reorder.
 * outline() walks the blocks once. Each non-blank title or heading gets its section's last block
 * and a word count taken from the blocks that follow it. Figures, tables and formulas are added at
 * level 3, and an "(opening)" entry is put first when block 0 has no entry of its own.
 * StructurePane recomputes that outline on every composition and highlights the section that
 * contains currentBlock. It passes row taps to onJumpTo through JumpToEntry and arrow presses to
 * onMove through MoveEntryUp and MoveEntryDown.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Number of non-blank, whitespace-separated words in a block. */
private fun wordsIn(block: Block): Int =
    block.plain().split(Regex("\\s+")).count { it.isNotBlank() }

/**
 * Builds the outline of the paper: headings (title = 0, heading 1 = 1, heading 2 = 2) with the
 * word count and last block of their section, plus figures, tables and formulas at level 3.
 * Text before the first heading is gathered into an "(opening)" entry.
 */
fun Paper.outline(): List<OutlineEntry> {
    // Entries are appended in block order, so the list is sorted by blockIndex. The opening entry
    // inserted later has index 0, so the order still holds.
    val out = ArrayList<OutlineEntry>()
    // A lower number means a higher rank. Block kinds missing from this map count as body content.
    val headingLevels = mapOf(
        BlockKind.Title to 0,
        BlockKind.Heading1 to 1,
        BlockKind.Heading2 to 2,
    )

    // Last block index of the section that starts at [from]: up to the next heading of the same or higher rank.
    fun sectionEnd(from: Int, level: Int): Int {
        // Only the kind is checked, so a blank heading still closes a section. Example with 9
        // blocks, Title at 0, Heading1 at 2, Heading2 at 4 and Heading1 at 7: the section from 2
        // ends at 6, from 4 ends at 6, and from 0 ends at 8.
        for (i in from + 1 until blocks.size) {
            val next = headingLevels[blocks[i].kind]
            if (next != null && next <= level) {
                return i - 1
            }
        }
        // When no heading of equal or higher rank follows, the section runs to the last block.
        return blocks.size - 1
    }

    // Blank headings get no entry of their own, but their words still count toward the enclosing
    // section.
    blocks.forEachIndexed { i, block ->
        val level = headingLevels[block.kind]
        if (level != null && block.plain().isNotBlank()) {
            val end = sectionEnd(i, level)
            // The count starts at i + 1, so the heading's own words are left out. When the next
            // block is itself a closing heading, end equals i, the range is empty and the count is
            // 0.
            out.add(OutlineEntry(i, level, block.plain(), (i + 1..end).sumOf { wordsIn(blocks[it]) }, end))
        } else if (block.kind == BlockKind.Figure) {
            // Figure, table and formula entries pass only index, level and text. The formula label
            // keeps at most the first 40 characters of the block's text.
            out.add(OutlineEntry(i, 3, "Figure \u2014 " + block.summary()))
        } else if (block.kind == BlockKind.Table) {
            out.add(OutlineEntry(i, 3, block.summary()))
        } else if (block.kind == BlockKind.MathBlock) {
            out.add(OutlineEntry(i, 3, "Formula \u2014 " + block.plain().take(40)))
        }
    }

    // This runs only when block 0 is body text or a blank heading. Example: paragraphs of 5 and 3
    // words before a Heading1 at index 2 give an "(opening)" entry with 8 words that ends at block
    // 1. With no headings at all, firstHeading is blocks.size and the opening spans the whole
    // paper, figures included.
    if (out.none { it.blockIndex == 0 } && blocks.isNotEmpty()) {
        val firstHeading = out.firstOrNull { it.level <= 2 }?.blockIndex ?: blocks.size
        if (firstHeading > 0) {
            out.add(
                0,
                OutlineEntry(0, 1, "(opening)", (0 until firstHeading).sumOf { wordsIn(blocks[it]) }, firstHeading - 1),
            )
        }
    }
    return out
}

/**
 * The Structure map: the paper's table of contents — every heading with its level,
 * plus figures, tables and formulas. Tap any row to jump the Write surface to that block.
 */
@Composable
fun StructurePane(
    paper: Paper,
    onJumpTo: (Int) -> Unit,
    currentBlock: Int = 0,
    onMove: (OutlineEntry, Int) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // The list is empty only when the paper has no blocks, because otherwise block 0 or the
    // opening entry always produces an entry.
    val entries = paper.outline()
    // Contextual: highlight the enclosing section of where the writer works.
    val activeIndex = entries.indexOfLast {
        // The result is -1 when no section starts at or before currentBlock, for example when
        // block 0 is a figure and the cursor sits before the first heading. In that case no row is
        // highlighted.
        it.level <= 2 && it.blockIndex <= currentBlock
    }
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Structure",
                modifier = Modifier.weight(1f),
                style = TextStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
            )
            // The title and the "(opening)" entry both count as sections here, since each has
            // level 2 or lower.
            Text(
                "${entries.count { it.level <= 2 }} sections · ${paper.words()} words",
                color = muted,
                fontSize = 12.sp,
            )
        }
        HorizontalDivider()
        // Reached only for a paper with no blocks, as noted where entries is computed.
        if (entries.isEmpty()) {
            Text(
                "No headings yet — add one with the ¶/H button in Write, and this becomes the map of the paper.",
                modifier = Modifier.padding(18.dp),
                color = muted,
                fontSize = 13.sp,
            )
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The indent is (level − 0.5) × 14dp, floored at 0: level 0 gets 0dp, 1 gets 7dp,
                // 2 gets 21dp and 3 gets 35dp, all added to the 18dp start padding.
                itemsIndexed(entries) { index, entry ->
                    val indent = ((entry.level - 0.5f).coerceAtLeast(0f) * 14f).dp
                    val isSection = entry.level <= 2
                    // This compares the row's list position, not its blockIndex, with activeIndex.
                    val active = index == activeIndex
                    val bg = if (active) surface else Color.Transparent
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(bg)
                            .clickable(onClick = JumpToEntry(onJumpTo, entry))
                            .padding(start = 18.dp + indent, end = 12.dp, top = 10.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Levels above 2 all share the faded dot marker.
                        when (entry.level) {
                            0 -> Text("🧷", fontSize = 14.sp)
                            1 -> Text("📄", fontSize = 14.sp)
                            2 -> Text("§", color = rubric, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            else -> Text("·", color = rubric.copy(alpha = 0.5f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            entry.text,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = ink,
                                fontSize = if (isSection) 14.sp else 12.5.sp,
                                fontWeight = if (entry.level <= 1) FontWeight.Bold else FontWeight.Normal,
                            ),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Only level-2 rows show their word count, even though title, level-1 and
                        // opening entries carry one too.
                        if (entry.level == 2) {
                            Text(
                                entry.words.toString() + "w",
                                color = muted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                        }
                        // Contextual reorder: level-2 sections slide whole.
                        if (isSection) {
                            // An arrow is enabled only when the adjacent row is a level-2 section,
                            // so a figure, table or Heading1 next to a row disables it. The
                            // callback receives this row's own entry with -1 or 1.
                            val prev = entries.getOrNull(index - 1)?.takeIf { it.level == 2 }
                            val next = entries.getOrNull(index + 1)?.takeIf { it.level == 2 }
                            Text(
                                "▲",
                                color = if (prev != null) rubric else muted.copy(alpha = 0.35f),
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .clickable(enabled = prev != null, onClick = MoveEntryUp(onMove, entry))
                                    .padding(6.dp),
                            )
                            Text(
                                "▼",
                                color = if (next != null) rubric else muted.copy(alpha = 0.35f),
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .clickable(enabled = next != null, onClick = MoveEntryDown(onMove, entry))
                                    .padding(6.dp),
                            )
                        } else {
                            // Rows for figures, tables and formulas get a fixed marker with no
                            // click handler in place of the arrows.
                            Text("↳", color = muted, fontSize = 12.sp, modifier = Modifier.padding(6.dp))
                        }
                    }
                    HorizontalDivider(color = muted.copy(alpha = 0.12f))
                }
                // Adds space after the last row so it does not sit against the bottom edge.
                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }
}
