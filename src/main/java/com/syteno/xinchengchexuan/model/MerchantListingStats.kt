/*
 * Holds one listing's engagement counts and optional car details as a serializable record.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing status becomes on_sale.
 */
@Serializable
data class MerchantListingStats(
    val listingId: String,
    val title: String,
    val coverImageUrl: String? = null,
    val detailPv: Long,
    val favoriteCount: Long,
    val phoneContactClickCount: Long,
    val wechatContactClickCount: Long,
    val imContactCount: Long,
    val firstRegistrationMonth: String? = null,
    val mileageKm: Int? = null,
    val regionName: String? = null,
    val status: String = "on_sale",
)
