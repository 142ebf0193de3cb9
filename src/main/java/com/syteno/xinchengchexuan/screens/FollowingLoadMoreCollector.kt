/*
 * Checks each emitted last-visible index and dispatches LoadMoreFollows near the end of the list
 * while more follows remain and no load is running.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState

import kotlinx.coroutines.flow.FlowCollector

internal class FollowingLoadMoreCollector(
    private val state: AppUiState,
    private val listState: LazyListState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The limit is read from the live list layout at emit time, so it counts every lazy item,
        // not just follows. For example, with 30 items the request fires once the index reaches
        // 28. The two flags come from the state captured at construction.
        if (
            state.followsHasMore &&
            !state.isLoadingMoreFollows &&
            value >= listState.layoutInfo.totalItemsCount - 2
        ) {
            dispatch(AppIntent.LoadMoreFollows)
        }
    }
}
