/*
 * Collects a flow of Int values and, on each one, checks the app state and the list layout before
 * dispatching a load-more intent.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import kotlinx.coroutines.flow.FlowCollector

// 最后可见项接近列表末尾时请求加载下一页社区帖子
internal class CommunityScreenCollector<T>(
    private val state: AppUiState,
    private val listState: LazyListState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items laid out, values of 17 or more trigger a request, unless a load is already
        // running or no more posts remain.
        if (state.postsHasMore && !state.isLoadingMorePosts && value >= listState.layoutInfo.totalItemsCount - 3) {
            dispatch(AppIntent.LoadMoreCommunity)
        }
    }
}
