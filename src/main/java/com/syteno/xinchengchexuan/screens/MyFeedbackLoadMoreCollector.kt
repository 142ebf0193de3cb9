package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import com.syteno.xinchengchexuan.app.AppIntent
import kotlinx.coroutines.flow.FlowCollector

/**
 * hasMore and isLoadingMore are fixed at construction, so a new instance is needed once either
 * changes.
 */
internal class MyFeedbackLoadMoreCollector(
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val listState: LazyListState,
    private val dispatch: (AppIntent) -> Unit
) : FlowCollector<Int> {
    // Requests the next page once the emitted index comes within two items of the list end.
    override suspend fun emit(value: Int) {
        // With 20 items, index 18 or higher requests a page; with 0 items, any index does.
        if (hasMore && !isLoadingMore && value >= listState.layoutInfo.totalItemsCount - 2) {
            dispatch(AppIntent.LoadMoreMyFeedback)
        }
    }
}
