/*
 * Serializable update-check result carrying the current version, update and force-update flags,
 * and optional latest release details.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode payloads missing latestRelease (null) or
 * androidStoreDownloadEnabled (true).
 */
@Serializable
data class AppUpdateDecision(
    val platform: String,
    val currentVersionName: String,
    val currentVersionCode: Long,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val latestRelease: AppReleaseInfo? = null,
    val androidStoreDownloadEnabled: Boolean = true,
)
