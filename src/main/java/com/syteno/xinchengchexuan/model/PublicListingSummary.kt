/*
 * Holds one listing's public summary as a kotlinx-serializable value: the price as a cent count
 * plus display text, optional vehicle details, merchant summary, image ids and label lists.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings decoding fails when any field is
 * absent, including the nullable ones.
 */
@Serializable
data class PublicListingSummary(
    val listingId: String,
    val title: String,
    val priceCent: Long,
    val priceText: String,
    val firstRegistrationMonth: String?,
    val mileageKm: Int?,
    val provinceCode: String,
    val cityCode: String,
    val brandName: String?,
    val seriesName: String?,
    val modelName: String?,
    val merchant: PublicMerchantSummary,
    val imageIds: List<String>,
    val publishedAt: String,
    val priceDroppedAt: String?,
    val conditionTags: List<PublicLabel>,
    val supplementalLabels: List<PublicLabel>
)
