/*
 * Draws one row of the listing search results for a lazy list, taking the listing at the given
 * index from items. Clicks go through a ListingSearchOpenAction built from the app state, the
 * dispatcher and that listing. The row gets its location text from the item's city code looked up
 * in state.regions. A masked price label is shown depending on whether an account profile exists.
 * A divider follows every row except the last.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxListingRow
import com.syteno.xinchengchexuan.components.maskPriceWan
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class ListingSearchItemContent(
    private val items: List<PublicListingSummary>,
    private val state: AppUiState,
    private val dispatch: (AppIntent) -> Unit,
    private val imageLoader: ImageLoader,
    private val listings: LoadState.Content<List<PublicListingSummary>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // remember is keyed on state, dispatch and item, so recompositions reuse one action object
        // until one of those three changes.
        val openDetail = remember(state, dispatch, item) {
            ListingSearchOpenAction(
                state = state,
                dispatch = dispatch,
                listing = item,
            )
        }
        XccxListingRow(
            item = item,
            onClick = openDetail,
            imageLoader = imageLoader,
            locationText = listingLocationName(item.cityCode, state.regions),
            maskedPriceLabel = if (state.accountProfile == null) {
                // The masked label is supplied only while state.accountProfile is null; once a
                // profile exists the row receives null instead.
                maskPriceWan(item.priceCent)
            } else {
                null
            },
        )
        // The check uses the last index of listings.value. With three listings, indices 0 and 1
        // get a divider and index 2 does not.
        if (index < listings.value.lastIndex) {
            HorizontalDivider(color = Color(0xFFE7DFDA))
        }
    }
}
