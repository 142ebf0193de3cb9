/*
 * Serializable release record for one platform: version name and code, forced-update flag,
 * changelog and optional links.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseInfo(
    val publicId: String,
    val platform: String,
    val versionName: String,
    val versionCode: Long,
    val forceUpdate: Boolean,
    val changelog: String,
    val packageUrl: String? = null,
    val storeUrl: String? = null,
)
