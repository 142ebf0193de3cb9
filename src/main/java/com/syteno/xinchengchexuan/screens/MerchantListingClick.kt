/*
 * Click handler for one listing that navigates to its detail route, passing the listing's id and a
 * source chosen by isOwnMerchant.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.ListingDetailSource
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class MerchantListingClick(
    private val dispatch: (AppIntent) -> Unit,
    private val listing: PublicListingSummary,
    private val isOwnMerchant: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The merchant's own listings open without a merchant-profile source.
        val source = if (isOwnMerchant) null else ListingDetailSource.MERCHANT_PROFILE
        // For example, isOwnMerchant false gives ListingDetail(listingId, MERCHANT_PROFILE), and
        // true gives ListingDetail(listingId, null).
        dispatch(AppIntent.Navigate(AppRoute.ListingDetail(listing.listingId, source)))
    }
}
