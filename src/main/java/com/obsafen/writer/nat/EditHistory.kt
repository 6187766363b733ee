package com.obsafen.writer.nat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Bounded history of full-document snapshots with a size cap.
 *  Text edits are coalesced: rapid successive edits to the same block within
 *  [coalesceWindowMs] become ONE history entry, so each keystroke doesn't
 *  push a new undo step. */
class EditHistory(
    private val paper: Paper,
    /** Max entries kept per stack. */
    private val cap: Int = 50,
) {
    val undoStack: SnapshotStateList<List<Block>> = mutableStateListOf()
    val redoStack: SnapshotStateList<List<Block>> = mutableStateListOf()
    private var lastEditAt = 0L
    private var pendingBlock: Block? = null
    private val coalesceWindowMs = 800L

    /** Snapshot the current blocks as fresh Block objects holding copies of
     *  their span lists, and their (immutable) table and figure. */
    private fun snapshot(): List<Block> = paper.blocks.map { Block(it.kind, it.spans.toList(), it.table, it.figure) }

    /** Restore a snapshot: clear the live block list and refill it in place
     *  with fresh copies of the snapshot's blocks. */
    private fun restore(snap: List<Block>) {
        paper.blocks.clear()
        paper.blocks.addAll(snap.map { Block(it.kind, it.spans.toList(), it.table, it.figure) })
    }

    /** Record a text edit. If the same [block] was edited within the
     *  coalesce window, the change piggybacks on the existing undo entry
     *  (no new entry pushed). */
    fun recordEdit(block: Block) {
        val now = System.currentTimeMillis()
        // Matched by identity, not equality. Each coalesced edit resets the clock, so steady
        // typing with gaps under 800 ms stays one entry however long it runs.
        if (block === pendingBlock && (now - lastEditAt) < coalesceWindowMs) {
            lastEditAt = now
            return  // coalesced into same undo step
        }
        // Push undo entry (oldest = index 0)
        undoStack += snapshot()
        // Past [cap] the oldest entry at index 0 is dropped, so the stack never exceeds [cap].
        if (undoStack.size > cap) undoStack.removeAt(0)
        // A new edit makes the redo path unreachable.
        redoStack.clear()
        pendingBlock = block
        lastEditAt = now
    }

    /** Record a discrete action — always pushes a new undo entry. Not coalesced. */
    fun recordAction() {
        undoStack += snapshot()
        if (undoStack.size > cap) undoStack.removeAt(0)
        redoStack.clear()
        // Clearing this makes the next text edit push its own entry, even on the same block.
        pendingBlock = null
    }

    fun undo() {
        if (undoStack.isEmpty()) return
        // The current state goes to redo first so redo can return to it.
        redoStack += snapshot()
        if (redoStack.size > cap) redoStack.removeAt(0)
        restore(undoStack.removeAt(undoStack.size - 1))
        pendingBlock = null
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack += snapshot()
        if (undoStack.size > cap) undoStack.removeAt(0)
        restore(redoStack.removeAt(redoStack.size - 1))
        pendingBlock = null
    }
}
