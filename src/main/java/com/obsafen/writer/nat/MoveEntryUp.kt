/*
 * When invoked, passes the captured entry and an offset of -1 to the move callback.
 */
package com.obsafen.writer.nat

internal class MoveEntryUp(
    private val onMove: (OutlineEntry, Int) -> Unit,
    private val entry: OutlineEntry,
) : () -> Unit {
    override fun invoke() {
        onMove(entry, -1)
    }
}
