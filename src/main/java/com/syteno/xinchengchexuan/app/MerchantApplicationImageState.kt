/*
 * Serializable state for two images, storefront and business license, each with a preview URL, an
 * uploaded URL and an upload progress, all null by default.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class MerchantApplicationImageState(
    val storefrontPreviewUrl: String? = null,
    val storefrontUploadedUrl: String? = null,
    val storefrontUploadProgress: Int? = null,
    val businessLicensePreviewUrl: String? = null,
    val businessLicenseUploadedUrl: String? = null,
    val businessLicenseUploadProgress: Int? = null
)
