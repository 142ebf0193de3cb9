package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppUpdateDecision
import com.syteno.xinchengchexuan.model.CurrentAgreement

/**
 * Immutable UI state, so changes go through copy(). The defaults form the starting state: every
 * dialog hidden, nothing running, and no update, agreement or notice pending.
 */
data class AppUiState(
    val showLogoutDialog: Boolean = false,
    val isLoggingOut: Boolean = false,
    val showAccountCancellationDialog: Boolean = false,
    val isCancellingAccount: Boolean = false,
    val showAppUpdateDialog: Boolean = false,
    val appUpdate: AppUpdateDecision? = null,
    val isDownloadingAppUpdate: Boolean = false,
    val appUpdateDownloadProgress: Float? = null,
    val showPrivacyAgreementDialog: Boolean = false,
    val privacyAgreementDeclined: Boolean = false,
    val pendingAgreementUpdates: List<CurrentAgreement> = emptyList(),
    val notificationEnabled: Boolean = false,
    val appVersionName: String? = null,
    val appVersionCode: Long = 0L,
    val imageCacheSizeBytes: Long = 0L,
    val notice: AppNotice? = null,
)
