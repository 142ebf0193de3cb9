/*
 * While composed, watches the favorites list's last visible index and passes each new value to
 * FavoritesScrollCollector, which may dispatch a request for more favorites.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

@Composable
internal fun FavoritesScrollEffect(
    favoriteListState: LazyListState,
    posts: List<AppFavoriteSummary>,
    state: AppUiState,
    dispatch: (AppIntent) -> Unit,
) {
    // The collector keeps the posts and state it was built with, so these keys restart the effect
    // with fresh values after a page loads or the loading flag flips. Because snapshotFlow only
    // emits on change, a restart is also what re-checks the threshold without any new scrolling.
    // For example, with 20 posts the request fires at index 18 or higher. With no posts, the
    // emitted -1 already meets the threshold of -2.
    LaunchedEffect(
        favoriteListState,
        posts.size,
        state.favoritePostsHasMore,
        state.isLoadingMoreFavorites,
    ) {
        // Emits the index of the last visible item, or -1 when nothing is visible.
        snapshotFlow { favoriteListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(
                FavoritesScrollCollector(
                    posts = posts,
                    state = state,
                    dispatch = dispatch,
                ),
            )
    }
}
