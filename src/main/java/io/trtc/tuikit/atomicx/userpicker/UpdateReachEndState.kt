/*
 * Calls onReachEnd once when the visible range meets the condition, then latches hasReachedEnd so
 * it does not fire again.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal fun updateReachEndState(
    range: Pair<Int, Int>,
    hasReachedEnd: MutableState<Boolean>,
    onReachEnd: () -> Unit,
) {
    val (firstIndex, lastIndex) = range
    // A range of (5, 12) fires the callback, but any range starting at 0 never does.
    if (!hasReachedEnd.value && firstIndex > 0 && lastIndex >= firstIndex - 1) {
        hasReachedEnd.value = true
        onReachEnd()
    }
}
