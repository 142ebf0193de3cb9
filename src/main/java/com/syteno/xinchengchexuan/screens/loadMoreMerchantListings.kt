/*
 * Suspending wrapper that dispatches the intent to load more merchant profile listings.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent

internal suspend fun loadMoreMerchantListings(dispatch: (AppIntent) -> Unit) {
    dispatch(AppIntent.LoadMoreMerchantProfileListings)
}
