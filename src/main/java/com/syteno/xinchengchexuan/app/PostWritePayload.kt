/*
 * Holds one post's written fields as a single serializable value, where only postType, title and
 * content must be given and every other field defaults to an empty string, null, false or an empty
 * list.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * Budget, year, mileage and price fields are plain strings rather than numbers, so an unfilled
 * field stays an empty string.
 */
@Serializable
data class PostWritePayload(
    val postId: String? = null,
    val postType: String,
    val title: String,
    val content: String,
    val wantedVehicleModel: String = "",
    val wantedMileageLimit: String = "",
    val budgetMinWan: String = "",
    val budgetMaxWan: String = "",
    val wantedYearStart: String = "",
    val wantedYearEnd: String = "",
    val wantedEnergyType: String = "",
    val personalVehicleModel: String = "",
    val personalRegistrationYear: String = "",
    val personalMileage: String = "",
    val personalExpectedPrice: String = "",
    val privacyAccepted: Boolean = false,
    val imageUrls: List<String> = emptyList()
)
