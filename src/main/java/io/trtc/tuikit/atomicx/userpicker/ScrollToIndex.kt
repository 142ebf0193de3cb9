/*
 * Animates the lazy list scroll to the given item index.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToIndex(
    listState: LazyListState,
    index: Int,
) {
    listState.animateScrollToItem(index)
}
