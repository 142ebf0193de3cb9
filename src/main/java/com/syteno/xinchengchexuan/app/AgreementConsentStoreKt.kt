/*
 * Names the agreement types and builds the web address of each agreement's content page under the
 * API base URL.
 */
@file:JvmName("AgreementConsentStoreKt")

package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.defaultApiBaseUrl

const val userAgreementType            = "user_agreement"

const val privacyPolicyAgreementType = "privacy_policy"

const val listingPublishRulesAgreementType = "listing_publish_rules"

// Unknown agreement types fall back to the privacy policy page.
fun agreementContentUrl(type: String): String {
    // Only the user agreement and listing-publish-rules types get their own slugs.
    val slug = when (type) {
        userAgreementType -> "user-agreement"
        listingPublishRulesAgreementType -> "listing-publish-rules"
        else -> "privacy-policy"
    }
    // Trailing slashes are trimmed from the base, so a base ending in '/' still gives exactly one
    // slash before initial-agreements.
    return "${defaultApiBaseUrl().trimEnd('/')}/initial-agreements/$slug"
}

fun getPrivacyPolicyContentUrl(): String = agreementContentUrl(privacyPolicyAgreementType)
