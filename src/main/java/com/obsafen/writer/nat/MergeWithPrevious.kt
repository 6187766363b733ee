/*
 * Joins a block onto the previous one: its spans are appended, the block is removed and focus
 * moves back one (index 2 → focus 1).
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.MutableState

internal class MergeWithPrevious(
    private val index: Int,
    private val history: EditHistory,
    private val paper: Paper,
    private val block: Block,
    private val focused: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Index 0 has nothing before it, so nothing happens.
        if (index > 0) {
            history.recordAction()
            val prev = paper.blocks[index - 1]
            prev.spans.addAll(block.spans.toList())
            paper.blocks.removeAt(index)
            focused.value = index - 1
        }
    }
}
