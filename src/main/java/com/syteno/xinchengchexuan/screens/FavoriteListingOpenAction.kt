/*
 * Click action for one favorite that dispatches a navigation to the listing detail route, built
 * from that favorite's objectId. It dispatches again on each invocation.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.model.AppFavoriteSummary

private class FavoriteListingOpenAction(
    private val dispatch: (AppIntent) -> Unit,
    private val favorite: AppFavoriteSummary,
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.Navigate(AppRoute.ListingDetail(favorite.objectId)))
    }
}
