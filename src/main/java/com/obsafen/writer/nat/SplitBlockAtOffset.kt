/*
 * Splits a block at an offset: spans before the offset stay, and the rest form a new block
 * inserted just after it, at index + 1.
 */
package com.obsafen.writer.nat

internal class SplitBlockAtOffset(
    private val history: EditHistory,
    private val block: Block,
    private val paper: Paper,
    private val index: Int,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        history.recordAction()
        // The spans are copied with toList first, because the list is cleared next.
        val (left, right) = block.spans.toList().splitAt(offset)
        block.spans.clear()
        block.spans.addAll(left)
        // List-like kinds carry over to the new block; everything else becomes body text
        val newKind = when (block.kind) {
            BlockKind.Bullet, BlockKind.Ordered,
            BlockKind.Quote, BlockKind.Code -> block.kind
            else -> BlockKind.Body
        }
        paper.blocks.add(index + 1, Block(newKind, right))
    }
}
