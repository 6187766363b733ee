/*
 * Scrolls to the match at the current cursor, which is only read here and must be in range.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToNextMatch(
    listState: LazyListState,
    matchIndices: List<Int>,
    matchCursor: MutableState<Int>,
) { listState.animateScrollToItem(matchIndices[matchCursor.value]) }
