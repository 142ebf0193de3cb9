/*
 * Navigates to a listing's detail screen when invoked. The source is null when the signed-in
 * profile's merchantId matches the listing's merchant, and HOME otherwise. With no profile the
 * left side is null, so it matches only a null listing merchantId.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.ListingDetailSource
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class OpenListingDetailAction(
    private val dispatch: Function1<AppIntent, Unit>,
    private val listing: PublicListingSummary,
    private val state: AppUiState,
) : Function0<Unit> {
    override fun invoke() {
        dispatch(
            AppIntent.Navigate(
                AppRoute.ListingDetail(
                    listingId = listing.listingId,
                    source = if (state.accountProfile?.merchantId == listing.merchant.merchantId) null else ListingDetailSource.HOME,
                ),
            ),
        )
    }
}
