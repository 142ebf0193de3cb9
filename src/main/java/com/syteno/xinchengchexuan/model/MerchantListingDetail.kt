/*
 * Holds the full record of one merchant's vehicle listing as one immutable value that
 * kotlinx.serialization can encode and decode. Price and acquisition cost are Long amounts, while
 * dates, statuses and region codes stay plain strings. Nothing here parses or checks them, and the
 * public parameters stay an unparsed JSON string.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only the eight properties without defaults are required, and a missing one makes
 * decoding fail. Any other absent key takes its default, such as null, false, an empty list or a
 * VIP level of 1.
 */
@Serializable
data class MerchantListingDetail(
    val listingId: String,
    val title: String,
    val priceCent: Long,
    val status: String,
    val reviewStatus: String,
    val hasVehicleParameters: Boolean = true,
    val firstRegistrationMonth: String? = null,
    val mileageKm: Int? = null,
    val transferCount: Int? = null,
    val provinceCode: String,
    val cityCode: String,
    val brandName: String? = null,
    val seriesName: String? = null,
    val modelName: String? = null,
    val imageUrls: List<String> = emptyList(),
    val inspected: Boolean = false,
    val displacement: String? = null,
    val conditionDescription: String? = null,
    val configurationHighlights: String? = null,
    val acquisitionCostCent: Long? = null,
    val acquisitionCostRecordedAt: String? = null,
    val vehicleAttributes: List<VehicleAttributeSelection> = emptyList(),
    val reviewConclusion: String? = null,
    val merchantId: String? = null,
    val merchantUserId: String? = null,
    val merchantName: String? = null,
    val merchantVipLevel: Int = 1,
    val merchantAvatarUrl: String? = null,
    val merchantProvinceCode: String? = null,
    val merchantCityCode: String? = null,
    val merchantBusinessYears: Int = 0,
    val merchantOnSaleCount: Int = 0,
    val energyType: String? = null,
    val transmissionType: String? = null,
    val newCarPrice: String? = null,
    val emissionStandard: String? = null,
    val updatedAt: String,
    val publishedAt: String? = null,
    val priceDroppedAt: String? = null,
    val featured: Boolean = false,
    val vehicleResultId: String? = null,
    val vin: String? = null,
    val publicParametersJson: String? = null,
    val launchDate: String? = null,
    val inspectionReportUrl: String? = null,
    val attachmentUrls: List<String> = emptyList(),
)
