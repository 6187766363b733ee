/*
 * Passes each edited block on to the history's recordEdit.
 */
package com.obsafen.writer.nat

internal class RecordBlockEdit(
    private val history: EditHistory,
) : (Block) -> Unit {
    override fun invoke(b: Block) {
        history.recordEdit(b)
    }
}
