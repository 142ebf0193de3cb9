/*
 * Carries one merchant's trial and membership state plus a capability status, decoded and encoded
 * with kotlinx.serialization.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Absent nullable fields decode as null, but input lacking merchantId or capabilityStatus fails to
 * decode.
 */
@Serializable
data class MerchantMembershipSummary(
    val merchantId: String,
    val trialStatus: String? = null,
    val trialStartedAt: String? = null,
    val trialEndsAt: String? = null,
    val membershipStatus: String? = null,
    val membershipStartedAt: String? = null,
    val membershipEndsAt: String? = null,
    val capabilityStatus: String
)
