/*
 * Serializable result pairing an application ID with a service-access state string.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class MerchantOnboardingResult(
    val applicationId: String,
    val serviceAccessState: String
)
