/*
 * Adds one lazy-list card per favorite post. Each card can open the post's detail screen or change
 * its favorite flag, and both actions go out as intents through dispatch.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

internal fun LazyListScope.FavoritePostsItem(
    items: List<AppFavoriteSummary>,
    imageLoader: ImageLoader,
    dispatch: (AppIntent) -> Unit,
    state: AppUiState,
) {
    // The card's heart reads favoritePostOverrides, while a toggle only dispatches SetPostFavorite
    // with the new value. The heart therefore changes only after the state holds an override for
    // that objectId.
    items(
        items,
        key = { it.objectId },
    ) { favorite ->
        FavoritePostCard(
            item = favorite,
            imageLoader = imageLoader,
            onClick = { dispatch(AppIntent.Navigate(AppRoute.PostDetail(favorite.objectId))) },
            // Entries count as favorited unless the user has toggled them in this session.
            isFavorite = state.favoritePostOverrides[favorite.objectId] ?: true,
            onToggleFavorite = {
                dispatch(
                    AppIntent.SetPostFavorite(
                        favorite.objectId,
                        it,
                    ),
                )
            },
        )
    }
}
