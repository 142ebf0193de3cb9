/*
 * Draws one merchant-profile listing, picked by index, as a padded card in a lazy list row. The
 * card's click goes through MerchantListingClick, which gets dispatch, the listing and the
 * own-merchant flag. Its location name comes from the listing's city code looked up in the regions
 * of the UI state. The UI state is a constructor field, so this item sees a newer state only
 * through a new instance.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.components.XccxListingCard
import com.syteno.xinchengchexuan.components.maskPriceWan
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class MerchantProfileListingItem(
    private val items: List<PublicListingSummary>,
    private val isOwnMerchant: Boolean,
    private val dispatch: (AppIntent) -> Unit,
    private val imageLoader: ImageLoader,
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Read once so the click handler, location and price all use the same listing; an index
        // outside items throws.
        val listing = items[index]
        Box(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            XccxListingCard(
                summary = listing,
                onClick = MerchantListingClick(dispatch, listing, isOwnMerchant),
                imageHeight = 124.dp,
                true,
                imageLoader = imageLoader,
                locationName = listingLocationName(listing.cityCode, state.regions),
                // Guests see masked prices here too, as on home, search and detail.
                maskedPriceWan = if (state.accountProfile == null) maskPriceWan(listing.priceCent) else null,
            )
        }
    }
}
