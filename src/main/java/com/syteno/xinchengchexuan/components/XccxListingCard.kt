/*
 * Draws a used-car listing either as a vertical card or as a horizontal row. Both share one cover
 * image and one text block, and show either a masked price label or the listing's own price text.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxCyanSoft
import com.syteno.xinchengchexuan.design.XccxCyanStrong
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicListingSummary

// Guests see the leading digit and the scale of the price, never the figure: 12.5 wan gives "1*.**万".
fun maskPriceWan(priceCent: Long): String {
    // The price is in cents, and one wan is 1,000,000 cents, so integer division keeps only whole
    // wan: 12,500,000 cents becomes 12.
    val wan = (priceCent / 1_000_000L).toString()
    // For 12 this gives "1" + "*" + ".**万" = "1*.**万". A price under one wan gives "0.**万".
    return wan.take(1) + "*".repeat(wan.length - 1) + ".**万"
}

@Composable
fun XccxListingCard(
    summary: PublicListingSummary,
    onClick: () -> Unit,
    imageHeight: Dp,
    compact: Boolean,
    imageLoader: ImageLoader,
    locationName: String?,
    maskedPriceWan: String? = null,
) {
    // The clip comes before the background and the click handler, so both the fill and the click
    // ripple follow the rounded card corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(XccxRadius.card)).background(XccxSurface).clickable(onClick = onClick)) {
        ListingCover(summary, imageLoader, Modifier.fillMaxWidth().height(imageHeight))
        // Compact cards use 8.dp padding and a one-line title. Other cards use 12.dp padding and
        // allow two title lines.
        ListingText(summary, locationName, maskedPriceWan, Modifier.padding(if (compact) 8.dp else 12.dp), if (compact) 1 else 2)
    }
}

@Composable
fun XccxListingRow(
    item: PublicListingSummary,
    onClick: () -> Unit,
    imageLoader: ImageLoader,
    locationText: String?,
    maskedPriceLabel: String?,
) {
    // The row itself has no rounded clip. Only its fixed 112×84.dp cover is clipped in the next
    // line.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp)) {
        ListingCover(item, imageLoader, Modifier.size(112.dp, 84.dp).clip(RoundedCornerShape(XccxRadius.card)))
        // weight(1f) gives the text block all the width left beside the cover.
        ListingText(item, locationText, maskedPriceLabel, Modifier.weight(1f).padding(start = 10.dp), 2)
    }
}

// The first image id is the cover URL; with none the canvas colour fills the frame.
@Composable
private fun ListingCover(summary: PublicListingSummary, imageLoader: ImageLoader, modifier: Modifier) =
    XccxNetworkImage(summary.imageIds.firstOrNull().orEmpty(), imageLoader, modifier.background(XccxCanvas), ContentScale.Crop, summary.title)

@Composable
private fun ListingText(summary: PublicListingSummary, location: String?, maskedPrice: String?, modifier: Modifier, titleLines: Int) {
    val label = MaterialTheme.typography.labelSmall
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(summary.title, color = XccxInk, style = MaterialTheme.typography.titleSmall, maxLines = titleLines, overflow = TextOverflow.Ellipsis)
        // Mileage is shown in units of ten thousand km, with the decimal truncated rather than
        // rounded: 123,456 km becomes 123, then 12.3, giving "12.3万公里". 120,000 km becomes 12.0,
        // which loses its ".0" and gives "12万公里".
        val mileage = summary.mileageKm?.let { "${(it / 1000) / 10.0}".removeSuffix(".0") + "万公里" }
        // A missing registration month, a missing mileage, or a null or blank location is dropped,
        // so the " · " separator never leaves empty gaps.
        Text(
            listOfNotNull(summary.firstRegistrationMonth, mileage, location?.takeIf(String::isNotBlank)).joinToString(" · "),
            color = XccxMuted, style = label, maxLines = 1,
        )
        // Condition tags come before supplemental labels, and at most three are shown in total.
        // When there are none, the tag row is left out.
        val tags = (summary.conditionTags + summary.supplementalLabels).take(3)
        if (tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                tags.forEach {
                    Text(
                        it.name, Modifier.background(XccxCyanSoft, RoundedCornerShape(XccxRadius.small)).padding(horizontal = 4.dp, vertical = 1.dp),
                        color = XccxCyanStrong, style = label,
                    )
                }
            }
        }
        // Any masked label passed in replaces the real price text. This is how callers hide the
        // price from guests.
        Text(maskedPrice ?: summary.priceText, color = XccxOrange, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
