/*
 * Receives emitted indices and asks for more featured listings when the index nears the end of the
 * list, more listings remain and no load is running. For example, with 20 items any value of 17 or
 * above dispatches.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreFeaturedCollector(
    private val state: AppUiState,
    private val listState: LazyListState,
    private val dispatch: Function1<AppIntent, Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (state.featuredListingsHasMore &&
            !state.isLoadingMoreFeaturedListings &&
            value >= listState.layoutInfo.totalItemsCount - 3
        ) {
            dispatch(AppIntent.LoadMoreFeaturedListings)
        }
    }
}
