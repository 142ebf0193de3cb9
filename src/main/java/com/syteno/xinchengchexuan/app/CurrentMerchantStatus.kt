/*
 * Holds a merchant's access state, permission flags and application review records as one
 * serializable snapshot.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * The two review properties have defaults, so decoding fills them when their keys are absent.
 */
@Serializable
data class CurrentMerchantStatus(
    val merchantId: String?,
    val serviceAccessState: String,
    val capabilityStatus: String?,
    val trialEndsAt: String?,
    val membershipEndsAt: String?,
    val canPublishListing: Boolean,
    val canUseAcquisitionTool: Boolean,
    val canCreatePost: Boolean,
    val toolCodes: List<String>,
    val pendingApplication: MerchantApplicationReviewSummary? = null,
    val applicationHistory: List<MerchantApplicationReviewSummary> = emptyList(),
)
