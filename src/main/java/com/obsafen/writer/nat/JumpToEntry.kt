/*
 * When invoked, calls the jump callback with the captured entry's block index.
 */
package com.obsafen.writer.nat

internal class JumpToEntry(
    private val onJumpTo: (Int) -> Unit,
    private val entry: OutlineEntry,
) : () -> Unit {
    override fun invoke() {
        onJumpTo(entry.blockIndex)
    }
}
