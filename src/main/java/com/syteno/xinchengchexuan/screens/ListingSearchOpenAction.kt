/*
 * Click handler for a listing in the search results. A viewer with no account profile goes to
 * Login; otherwise the listing's detail route opens.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.ListingDetailSource
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class ListingSearchOpenAction(
  private val state: AppUiState,
  private val dispatch: (AppIntent) -> Unit,
  private val listing: PublicListingSummary,
) : () -> Unit {
  override fun invoke() {
    if (state.accountProfile == null) {
      dispatch(AppIntent.Navigate(AppRoute.Login))
      return
    }
    dispatch(
      AppIntent.Navigate(
        AppRoute.ListingDetail(
          listingId = listing.listingId,
          source = if (state.accountProfile?.merchantId == listing.merchant.merchantId) {
            null
          } else if (state.listingSearchQuery.isBlank()) {
            ListingDetailSource.LISTING_LIST
          } else {
            ListingDetailSource.KEYWORD_SEARCH
          },
        ),
      ),
    )
  }
}
