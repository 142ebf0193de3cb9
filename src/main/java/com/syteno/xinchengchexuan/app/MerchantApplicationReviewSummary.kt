/*
 * Holds one merchant application's review details as a serializable record, with status and times
 * kept as plain strings.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * Both fields that default to null may be missing from decoded input.
 */
@Serializable
data class MerchantApplicationReviewSummary(
    val applicationId: String,
    val storeName: String,
    val storefrontPhotoUrl: String,
    val businessLicenseUrl: String? = null,
    val status: String,
    val submittedAt: String,
    val reviewReason: String? = null
)
