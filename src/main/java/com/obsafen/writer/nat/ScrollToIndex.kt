/*
 * Animates the list so the item at index comes into view.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToIndex(
    listState: LazyListState,
    index: Int,
) {
    listState.animateScrollToItem(index)
}
