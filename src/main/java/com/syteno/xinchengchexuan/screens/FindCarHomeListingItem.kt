/*
 * Renders one compact listing card of a lazy list, picked by index, with bottom padding. Clicking
 * opens that listing's detail through a remembered OpenListingDetailAction. The card's location
 * name is looked up from the summary's city code in the state's regions.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.components.XccxListingCard
import com.syteno.xinchengchexuan.components.maskPriceWan
import com.syteno.xinchengchexuan.model.PublicListingSummary

internal class FindCarHomeListingItem(
  private val items: List<PublicListingSummary>,
  private val state: AppUiState,
  private val dispatch: (AppIntent) -> Unit,
  private val imageLoader: ImageLoader,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must be within items, so the list's item count has to match items.size, or this
    // lookup throws.
    val summary = items[index]
    Box(modifier = Modifier.padding(bottom = 10.dp)) {
      // Keyed on state, summary and dispatch, so the click action is rebuilt only when one of them
      // changes.
      val onClick = remember(state, summary, dispatch) { OpenListingDetailAction(dispatch, summary, state) }
      XccxListingCard(
        summary = summary,
        onClick = onClick,
        imageHeight = 124.dp,
        compact = true,
        imageLoader = imageLoader,
        locationName = listingLocationName(summary.cityCode, state.regions),
        // Guests only see a masked price.
        maskedPriceWan = if (state.accountProfile == null) maskPriceWan(summary.priceCent) else null,
      )
    }
  }
}
