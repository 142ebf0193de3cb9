/*
 * Renders the MerchantApplicationReviewSummary at a given index as a full-width white card with
 * rounded corners, handing its body to MerchantApplicationRecordContent along with the shared
 * image loader.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.MerchantApplicationReviewSummary
import com.syteno.xinchengchexuan.design.XccxRadius

internal class MerchantApplicationRecordItem(
    private val items: List<MerchantApplicationReviewSummary>,
    private val imageLoader: ImageLoader
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list is indexed directly, so the caller must pass an index inside items' bounds, as
        // a lazy list's item callback does; an index out of range throws.
        val summary = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(XccxRadius.card),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            MerchantApplicationRecordContent(summary, imageLoader)
        }
    }
}
