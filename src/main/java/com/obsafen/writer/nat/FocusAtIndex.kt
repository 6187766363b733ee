/*
 * Moves focus to a fixed block index when invoked, by writing it into shared state.
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.MutableState

internal class FocusAtIndex(
    private val index: Int,
    private val focused: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focused.value = index
    }
}
