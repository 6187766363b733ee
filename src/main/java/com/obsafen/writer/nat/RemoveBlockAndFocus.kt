/*
 * Deletes the block at a fixed index, recording the action first, and then focuses the block
 * before it.
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.MutableState

internal class RemoveBlockAndFocus(
    private val history: EditHistory,
    private val paper: Paper,
    private val index: Int,
    private val focused: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        history.recordAction()
        paper.blocks.removeAt(index)
        // A paper always keeps at least one block
        if (paper.blocks.isEmpty()) paper.blocks.add(Block(BlockKind.Body))
        // Index 0 clamps to 0, which is the first block left.
        focused.value = (index - 1).coerceAtLeast(0)
    }
}
