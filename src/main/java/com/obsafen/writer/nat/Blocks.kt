/*
 * Renders editors for figure and table blocks, plus a bottom sheet of actions for any block. Both
 * editors read the block's figure or table value and, on each edit, call onBeforeEdit first and
 * then assign a modified copy back to the block, so the callback sees the state as it was before
 * the change. BlockSheet shows chips for changing the block's kind and buttons for move, duplicate
 * and delete. Each choice calls its callback and then onDismiss, which closes the sheet.
 */
package com.obsafen.writer.nat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
fun FigureBlock(block: Block, onBeforeEdit: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // A block without a figure renders nothing.
    val figure = block.figure ?: return
    // Keyed on the file name only, so the bitmap is decoded again when the file changes but not
    // when the caption or width changes. runCatching turns any decode failure into null, which
    // selects the placeholder below.
    val bitmap = remember(figure.file) {
        runCatching {
            val f = Images.file(context, figure.file)
            // First pass reads only the dimensions so the image can be downsampled to about 1200px wide.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, opts)
            // Integer division, so a 3000px-wide image gives 2 and a 2000px one gives 1. max keeps
            // the sample at least 1 when the bounds pass reports a zero or negative width. The
            // decoder treats inSampleSize as a power of two, so 3 acts as 2.
            val sample = max(1, opts.outWidth / 1200)
            val decode = BitmapFactory.Options().apply { inSampleSize = sample }
            // decodeFile returns null for an unreadable file, which also leads to the placeholder.
            BitmapFactory.decodeFile(f.absolutePath, decode)
        }.getOrNull()
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        if (bitmap != null) {
            // widthPercent is scaled to a fraction of the column width, so 60 gives 0.6 of the
            // available width.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = figure.caption.ifBlank { "Figure" },
                modifier = Modifier
                    .fillMaxWidth(figure.widthPercent / 100f)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.FillWidth,
            )
        } else {
            // Fallback shown when the bitmap is null; the missing file's name appears in it.
            Box(
                Modifier.fillMaxWidth().height(90.dp).background(rubric.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) { Text("Image missing — ${figure.file}", color = rubric, fontSize = 12.sp) }
        }
        // Each keystroke copies the figure captured in this composition with the new caption.
        BasicTextField(
            value = figure.caption,
            onValueChange = { onBeforeEdit(); block.figure = figure.copy(caption = it) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            textStyle = TextStyle(color = muted, fontSize = 13.sp),
            cursorBrush = SolidColor(rubric),
            decorationBox = { inner ->
                if (figure.caption.isEmpty()) Text("Caption…", color = muted.copy(alpha = 0.6f), fontSize = 13.sp)
                inner()
            },
        )
        // Width changes in steps of 10. The minus button is disabled at 20 or below and the plus
        // button at 100 or above, so 30 steps down to 20 and then stops.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Width", color = muted, fontSize = 12.sp)
            TextButton(
                onClick = { onBeforeEdit(); block.figure = figure.copy(widthPercent = figure.widthPercent - 10) },
                enabled = figure.widthPercent > 20,
            ) { Text("−") }
            Text("${figure.widthPercent}%", color = ink, fontSize = 12.sp)
            TextButton(
                onClick = { onBeforeEdit(); block.figure = figure.copy(widthPercent = figure.widthPercent + 10) },
                enabled = figure.widthPercent < 100,
            ) { Text("+") }
            Spacer(Modifier.weight(1f))
            // Removal goes straight to onDelete, without calling onBeforeEdit here.
            TextButton(onClick = onDelete) { Text("Remove", color = rubric) }
        }
    }
}

@Composable
fun TableBlock(block: Block, onBeforeEdit: () -> Unit, onDelete: () -> Unit) {
    val table = block.table ?: return
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Cells are laid out row by row through cell(r, c). Each Box takes weight 1f, so every
        // column gets an equal share of the width.
        for (r in 0 until table.rows) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (c in 0 until table.cols) {
                    // Only row 0 gets the header tint and bold text, and only when headerRow is
                    // set.
                    val header = table.headerRow && r == 0
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(1.dp)
                            .background(if (header) rubric.copy(alpha = 0.08f) else surface)
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BasicTextField(
                            value = table.cell(r, c),
                            onValueChange = { onBeforeEdit(); block.table = block.table?.withCell(r, c, it) },
                            textStyle = TextStyle(color = ink, fontSize = 13.sp, fontWeight = if (header) FontWeight.Bold else FontWeight.Normal),
                            cursorBrush = SolidColor(rubric),
                        )
                    }
                }
            }
        }
        BasicTextField(
            value = table.caption,
            onValueChange = { onBeforeEdit(); block.table = block.table?.copy(caption = it) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            textStyle = TextStyle(color = muted, fontSize = 13.sp),
            cursorBrush = SolidColor(rubric),
            decorationBox = { inner ->
                if (table.caption.isEmpty()) Text("Caption…", color = muted.copy(alpha = 0.6f), fontSize = 13.sp)
                inner()
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Appends cols empty strings to the end of the row-major list, which forms a new last
            // row. For example, a 2×3 table goes from 6 cells to 9.
            TextButton(onClick = {
                onBeforeEdit()
                val t = block.table ?: return@TextButton
                block.table = t.copy(rows = t.rows + 1, cells = t.cells + List(t.cols) { "" })
            }) { Text("+ Row") }
            // Example: a 2×2 table with cells a, b, c, d becomes a, b, "", c, d, "", with cols set
            // to 3. The button is disabled once the table has 8 columns.
            TextButton(
                onClick = {
                    onBeforeEdit()
                    val t = block.table ?: return@TextButton
                    // Rebuild the row-major cell list with an empty cell appended to every row.
                    block.table = t.copy(
                        cols = t.cols + 1,
                        cells = (0 until t.rows).flatMap { r -> (0 until t.cols).map { c -> t.cell(r, c) } + "" },
                    )
                },
                enabled = table.cols < 8,
            ) { Text("+ Column") }
            // The spacer pushes Remove to the far end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDelete) { Text("Remove", color = rubric) }
        }
    }
}

/** Block operations presented as a bottom sheet — turn-into, reorder, duplicate, delete. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BlockSheet(
    block: Block,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onTurnInto: (BlockKind) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Pairs each kind with its label; the list order is the order the chips appear.
    val kinds = listOf(
        BlockKind.Body to "Body text",
        BlockKind.Heading1 to "Heading 1",
        BlockKind.Heading2 to "Heading 2",
        BlockKind.Bullet to "Bulleted list",
        BlockKind.Ordered to "Numbered list",
        BlockKind.Quote to "Quote",
        BlockKind.Callout to "Callout",
        BlockKind.Code to "Code",
    )
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Theme.surface) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Text("Turn into", color = Theme.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip for the block's current kind is shown as selected. Tapping it still
                // calls onTurnInto with that same kind.
                kinds.forEach { (kind, label) ->
                    PickerChip(label, block.kind == kind) {
                        onTurnInto(kind)
                        onDismiss()
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("This block", color = Theme.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // Move buttons are disabled when the caller reports the block can't move that way.
            // Every action closes the sheet after its callback runs.
            BlockAction("Move up", canMoveUp) { onMoveUp(); onDismiss() }
            BlockAction("Move down", canMoveDown) { onMoveDown(); onDismiss() }
            BlockAction("Duplicate") { onDuplicate(); onDismiss() }
            // Delete is drawn in the danger color.
            BlockAction("Delete", danger = true) { onDelete(); onDismiss() }
        }
    }
}

/**
 * The colour checks disabled first, so a disabled action shows muted even when danger is set.
 */
@Composable
private fun BlockAction(label: String, enabled: Boolean = true, danger: Boolean = false, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth(),
            color = when {
                enabled.not() -> muted.copy(alpha = 0.5f)
                danger -> rubric
                else -> ink
            },
        )
    }
}

/** One choice in the sheet's "Turn into" row, drawn like the pickers' chips. */
@Composable
internal fun PickerChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Material's FilterChip shows the selected state; the click handler is passed through
    // unchanged.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 12.sp) })
}
