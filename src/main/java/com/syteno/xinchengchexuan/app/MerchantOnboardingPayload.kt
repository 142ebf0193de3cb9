/*
 * Serializable record of a store's onboarding fields; only storeName lacks a default value.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class MerchantOnboardingPayload(
    val storeName: String,
    val intro: String = "",
    val storefrontPhotoUrl: String? = null,
    val businessLicenseUrl: String? = null
)
