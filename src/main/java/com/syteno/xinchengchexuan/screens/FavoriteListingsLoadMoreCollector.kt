/*
 * Receives last-visible item indices and dispatches a load-more intent only when all three paging
 * conditions hold.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last loaded listing becomes visible.
internal class FavoriteListingsLoadMoreCollector(
    private val listings: List<AppFavoriteSummary>,
    private val uiState: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 listings the lastIndex is 19, so an emitted 19 or higher passes the first check.
        // With no listings the lastIndex is -1, so the -1 sent when nothing is visible also
        // passes. Both flags are read from the uiState instance given at construction.
        if (
            value >= listings.lastIndex &&
            uiState.favoriteListingsHasMore &&
            !uiState.isLoadingMoreFavoriteListings
        ) {
            dispatch(AppIntent.LoadMoreFavoriteListings)
        }
    }
}
