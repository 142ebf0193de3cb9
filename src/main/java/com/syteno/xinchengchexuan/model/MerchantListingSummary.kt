/*
 * Holds one merchant listing as a serializable summary record, with its price, status and review
 * state, view, favorite and contact counters, vehicle details and cost figures.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization rejects decoded input that lacks any field without a default; fields with
 * defaults, such as the zero counters or the empty attribute list, take those defaults when
 * absent.
 */
@Serializable
data class MerchantListingSummary(
    val listingId: String,
    val title: String,
    val priceCent: Long,
    val status: String,
    val reviewStatus: String,
    val coverImageUrl: String? = null,
    val viewCount: Long,
    val phoneContactClickCount: Long,
    val updatedAt: String,
    val lastPriceChangedAt: String? = null,
    val favoriteCount: Long = 0L,
    val wechatContactClickCount: Long = 0L,
    val imContactCount: Long = 0L,
    val firstRegistrationMonth: String? = null,
    val mileageKm: Int? = null,
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val inspected: Boolean = false,
    val vehicleAttributes: List<VehicleAttributeSelection> = emptyList(),
    val acquisitionCostCent: Long? = null,
    val acquisitionCostRecordedAt: String? = null,
    val totalCostCent: Long = 0L,
    val offSaleReason: String? = null,
)
