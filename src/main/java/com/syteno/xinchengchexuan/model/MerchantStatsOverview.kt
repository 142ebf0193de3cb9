/*
 * Holds one merchant statistics summary between two dates kept as plain strings, with every count
 * and amount stored as Long; kotlinx.serialization generates its encoder and decoder.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * The last three fields have defaults, so input lacking them still decodes and yields 0 instead of
 * failing with a missing-field error.
 */
@Serializable
data class MerchantStatsOverview(
    val startDate: String,
    val endDate: String,
    val activeListingCount: Long,
    val listingDetailCount: Long,
    val imContactCount: Long,
    val phoneContactClickCount: Long,
    val wechatContactClickCount: Long,
    val postPublishCount: Long,
    val postInteractionCount: Long,
    val shareActionCount: Long,
    val offlineSoldCount: Long,
    val offlineDealAmountCent: Long,
    val listingFavoriteCount: Long = 0L,
    val periodListingDetailCount: Long = 0L,
    val acquisitionCostTotalCent: Long = 0L
)
