/*
 * Builds click actions that animate a lazy list to a group's item and mark that group as the
 * navigation target while the scroll runs.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FilterScrollAction(
    private val groupIndex: Int,
    private val coroutineScope: CoroutineScope,
    private val navigationTargetIndex: MutableState<Int?>,
    private val contentListState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // This is set before the launch, so the target is visible at once, before the scroll
        // coroutine starts.
        navigationTargetIndex.value = groupIndex
        coroutineScope.launch {
            try {
                contentListState.animateScrollToItem(groupIndex)
            } finally {
                // 滚动结束或被取消后清除导航目标
                navigationTargetIndex.value = null
            }
        }
    }
}

/**
 * The group index doubles as the list item index to scroll to.
 */
internal fun findCarFilterSelectAction(
    groupIndex: Int,
    coroutineScope: CoroutineScope,
    navigationTargetIndex: MutableState<Int?>,
    contentListState: LazyListState,
): () -> Unit = FilterScrollAction(groupIndex, coroutineScope, navigationTargetIndex, contentListState)
