package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last visible index gets within two items of the end.
internal class FavoritesScrollCollector(
    private val posts: List<AppFavoriteSummary>,
    private val state: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 10 posts lastIndex is 9, so indices 8 and 9 trigger. An empty list gives lastIndex
        // -1, so an emitted -1 still qualifies.
        if (value >= posts.lastIndex - 1 && state.favoritePostsHasMore && !state.isLoadingMoreFavorites) {
            dispatch(AppIntent.LoadMoreFavorites)
        }
    }
}
