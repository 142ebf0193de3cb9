/*
 * Dispatches LoadMoreFavorites on entry whenever isLoadingMoreFavorites is false. It does so again
 * each time that flag returns to false after a load.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState

@Composable
private fun LoadMoreFavoritesEffect(
    state: AppUiState,
    dispatch: (AppIntent) -> Unit,
) {
    LaunchedEffect(state.isLoadingMoreFavorites) {
        if (!state.isLoadingMoreFavorites) dispatch(AppIntent.LoadMoreFavorites)
    }
}
