/*
 * Collects indices and asks for another page of the user's posts once an index comes within two of
 * the list's total item count. It does this only while more posts remain and no load is already
 * running.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import kotlinx.coroutines.flow.FlowCollector

internal class MyPostsLoadMoreCollector<T>(
    private val state: AppUiState,
    private val listState: LazyListState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: with 20 items in the layout, any emitted value of 18 or more dispatches
        // LoadMoreMyPosts.
        if (
            state.myPostsHasMore &&
            !state.isLoadingMoreMyPosts &&
            value >= listState.layoutInfo.totalItemsCount - 2
        ) {
            dispatch(AppIntent.LoadMoreMyPosts)
        }
    }
}
