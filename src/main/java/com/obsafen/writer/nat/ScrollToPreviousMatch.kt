/*
 * Scrolls to matchIndices at the cursor's value; it never moves the cursor, and a cursor out of
 * range throws.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToPreviousMatch(
    listState: LazyListState,
    matchIndices: List<Int>,
    matchCursor: MutableState<Int>,
) { listState.animateScrollToItem(matchIndices[matchCursor.value]) }
