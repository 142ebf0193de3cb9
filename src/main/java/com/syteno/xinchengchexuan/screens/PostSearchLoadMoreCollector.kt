package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState

import kotlinx.coroutines.flow.FlowCollector

internal class PostSearchLoadMoreCollector(
    private val listState: LazyListState,
    private val state: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    // Requests the next page once the given index is within two items of the end.
    override suspend fun emit(value: Int) {
        // total is read from the current layout, not from the post list in state.
        val total = listState.layoutInfo.totalItemsCount
        // With 20 items, indices 18 and 19 request a page. total > 0 keeps an empty list from
        // firing. The loading flag stops repeat requests while one is in flight.
        if (state.postSearchHasMore && !state.isLoadingMorePostSearch && total > 0 && value >= total - 2) {
            dispatch(AppIntent.LoadMorePostSearch)
        }
    }
}
