/*
 * Carries one listing's cost summary for display, with cost and profit as ready text. The cover
 * image and the status stamp are both optional.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

internal data class CostVehiclePreview(
    val listingId: String,
    val title: String,
    val coverImageUrl: String?,
    val status: String,
    val statusStamp: ListingStatusStamp?,
    val totalCost: String,
    val profit: String,
    val profitColor: Color,
)
