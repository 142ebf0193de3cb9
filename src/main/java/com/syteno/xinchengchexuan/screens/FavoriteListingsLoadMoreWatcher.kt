/*
 * Watches a lazy list's layout and passes the index of its last visible item to
 * FavoriteListingsLoadMoreCollector. That collector decides whether to request more favorite
 * listings. invoke suspends for as long as the collection runs and does not return on its own, so
 * it must run in a coroutine that is cancelled when watching should stop.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

internal class FavoriteListingsLoadMoreWatcher(
    private val listingListState: LazyListState,
    private val listings: List<AppFavoriteSummary>,
    private val uiState: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
) {
    /**
     * snapshotFlow reruns its block whenever the snapshot state it reads changes and drops values
     * equal to the previous one. As a result, the collector sees each change in the last index
     * once, not every frame.
     */
    suspend operator fun invoke() {
        // Emits the index of the last visible item, or -1 when nothing is visible.
        snapshotFlow { listingListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(
                FavoriteListingsLoadMoreCollector(
                    listings = listings,
                    uiState = uiState,
                    dispatch = dispatch,
                ),
            )
    }
}
