/*
 * Flow collector that dispatches a request for more user profile posts when an emitted index
 * reaches the list's last two items.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.PublicUserProfile
import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileLoadMoreCollector(
    private val listState: LazyListState,
    private val profile: PublicUserProfile,
    private val state: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items the threshold is 18, so indexes 18 and up qualify; with zero items, any
        // non-negative index qualifies.
        if (
            value >= listState.layoutInfo.totalItemsCount - 2 &&
            profile.posts.hasMore &&
            !state.isLoadingMoreUserProfilePosts
        ) {
            dispatch(AppIntent.LoadMoreUserProfilePosts)
        }
    }
}
