/*
 * A reusable no-argument callback. When invoked, it dispatches navigation to the PostDetail route
 * for the objectId of the favorite it captured.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

private class FavoriteNavigateAction(
    private val dispatch: (AppIntent) -> Unit,
    private val favorite: AppFavoriteSummary,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.Navigate(AppRoute.PostDetail(favorite.objectId)))
    }
}
