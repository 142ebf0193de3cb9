/*
 * Holds the fields for creating or editing a merchant vehicle listing as one serializable value,
 * with every figure kept as text, so nothing here parses or checks numbers.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * On decoding, a missing field that has no default makes decoding fail, while other missing fields
 * take their defaults; with the library's default settings, fields still at their defaults are
 * left out on encoding.
 */
@Serializable
data class CreateMerchantListingPayload(
    val editingListingId: String? = null,
    val vehicleResultId: String,
    val title: String,
    val priceWan: String,
    val acquisitionCostWan: String = "",
    val firstRegistrationMonth: String,
    val mileageKm: String,
    val transferCount: String = "0",
    val addressDisplay: String? = null,
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val energyType: String = "",
    val transmissionType: String = "",
    val conditionDescription: String,
    val configurationHighlights: String = "",
    val vehicleAttributes: List<VehicleAttributeSelection> = emptyList(),
    val vehicleImageUrls: List<String> = emptyList(),
    val inspectionReportUrl: String? = null,
    val vehicleAttachmentUrls: List<String> = emptyList(),
)
