/*
 * Adds one lazy-list row per favorite listing. Rows are keyed by objectId and pull region data
 * from the shared UI state. Tapping a row dispatches navigation to that listing's detail route.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

internal fun LazyListScope.FavoriteListingsItem(
    items: List<AppFavoriteSummary>,
    state: AppUiState,
    imageLoader: ImageLoader,
    dispatch: (AppIntent) -> Unit,
) {
    // Compose requires keys to be unique within a lazy list, so two favorites with the same
    // objectId would fail at layout. Stable keys keep each row's remembered state with its
    // favorite when the list changes order.
    items(
        items,
        key = { it.objectId },
    ) { favorite ->
        FavoriteListingRow(
            item = favorite,
            regions = state.regions,
            imageLoader = imageLoader,
            onClick = { dispatch(AppIntent.Navigate(AppRoute.ListingDetail(favorite.objectId))) },
        )
    }
}
