package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.currentAgreementConsentVersion
import com.syteno.xinchengchexuan.defaultAppStoreUrl
import com.syteno.xinchengchexuan.model.CurrentAgreements
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The agreements a user consents to; the listing-publish rules are only read, never accepted here.
private val consentedAgreementTypes = listOf(privacyPolicyAgreementType, userAgreementType)

/** A first launch has no privacy consent yet, so the consent dialog comes before anything else. */
internal fun XccxAppViewModel.checkInitialPrivacyConsent() {
    if (agreementConsentStore.read(privacyPolicyAgreementType) == null) {
        mutableState.update { it.copy(showPrivacyAgreementDialog = true) }
    }
}

internal fun XccxAppViewModel.acceptInitialPrivacyAgreement() {
    val served = (state.value.agreements as? LoadState.Content)?.value?.agreements.orEmpty()
    consentedAgreementTypes.forEach { type ->
        // Before the server's versions are known the consent carries the time of acceptance and is
        // marked pending, so the served version replaces it once the agreements load.
        val consent = served.firstOrNull { it.type == type }?.let { AgreementConsent(it.version, false) }
            ?: AgreementConsent(currentAgreementConsentVersion(), true)
        agreementConsentStore.write(type, consent)
    }
    mutableState.update { it.copy(showPrivacyAgreementDialog = false) }
    recordAcceptedAgreements()
    promptNotificationPermissionWhenDue()
}

internal fun XccxAppViewModel.declineInitialPrivacyAgreement() {
    mutableState.update { it.copy(showPrivacyAgreementDialog = false, privacyAgreementDeclined = true) }
    appExitHandler.exit()
}

/**
 * Called with each loaded agreement list: a pending consent takes the served version; a consent to
 * another version than the served one asks the user to accept the new text.
 */
internal fun XccxAppViewModel.reconcileAgreementConsents(agreements: CurrentAgreements) {
    val updates = agreements.agreements.filter { served ->
        val stored = agreementConsentStore.read(served.type)
        when {
            served.type !in consentedAgreementTypes || stored == null -> false
            stored.pendingServerVersion -> {
                agreementConsentStore.write(served.type, AgreementConsent(served.version, false))
                false
            }
            else -> stored.version != served.version
        }
    }
    mutableState.update { it.copy(pendingAgreementUpdates = updates) }
}

internal fun XccxAppViewModel.acceptAgreementUpdates() {
    state.value.pendingAgreementUpdates.forEach { agreementConsentStore.write(it.type, AgreementConsent(it.version, false)) }
    mutableState.update { it.copy(pendingAgreementUpdates = emptyList()) }
    recordAcceptedAgreements()
}

// The server learns of an acceptance only through the version arguments of a signed-in agreements read.
private fun XccxAppViewModel.recordAcceptedAgreements() {
    val session = currentSession ?: return
    fun accepted(type: String) = agreementConsentStore.read(type)?.takeUnless { it.pendingServerVersion }?.version
    val privacyPolicyVersion = accepted(privacyPolicyAgreementType)
    val userAgreementVersion = accepted(userAgreementType)
    if (privacyPolicyVersion == null && userAgreementVersion == null) return
    scope.launch { repository.getAgreements(session.accessToken, privacyPolicyVersion, userAgreementVersion) }
}

/** The served page of an agreement, or its page on the release host while the list is not loaded. */
internal fun AppUiState.agreementUrl(type: String): String =
    (agreements as? LoadState.Content)?.value?.agreements?.firstOrNull { it.type == type }?.contentUrl
        ?: agreementContentUrl(type)

internal fun XccxAppViewModel.refreshNotificationPermission() {
    scope.launch {
        val granted = runtimeInfo.isNotificationPermissionGranted()
        mutableState.update { it.copy(notificationEnabled = granted) }
    }
}

/**
 * At start a user who has not allowed notifications is asked again, at most once a week; never over
 * the privacy consent, so a first launch asks once the consent is given.
 */
internal fun XccxAppViewModel.promptNotificationPermissionWhenDue() {
    scope.launch {
        val granted = runtimeInfo.isNotificationPermissionGranted()
        mutableState.update { it.copy(notificationEnabled = granted) }
        val now = System.currentTimeMillis()
        val lastPromptAt = runtimeInfo.readNotificationPermissionPromptAtMillis()
        if (granted || state.value.showPrivacyAgreementDialog) return@launch
        if (lastPromptAt != null && now - lastPromptAt < notificationPermissionPromptIntervalMillis) return@launch
        runtimeInfo.writeNotificationPermissionPromptAtMillis(now)
        val allowed = runtimeInfo.requestNotificationPermission()
        mutableState.update { it.copy(notificationEnabled = allowed) }
    }
}

/**
 * Turning on asks for the permission (or opens the system page once it was refused); the app can't
 * revoke its own permission, so turning off opens the system page.
 */
internal fun XccxAppViewModel.setNotificationEnabled(enabled: Boolean) {
    if (!enabled) {
        runtimeInfo.openNotificationSettings()
        return
    }
    scope.launch {
        val granted = runtimeInfo.requestNotificationPermission()
        mutableState.update { it.copy(notificationEnabled = granted) }
    }
}

internal fun XccxAppViewModel.refreshImageCacheSize() {
    mutableState.update { it.copy(imageCacheSizeBytes = runtimeInfo.imageCacheSizeBytes) }
}

internal fun XccxAppViewModel.showClearImageCacheDialog(visible: Boolean) {
    mutableState.update { it.copy(showClearImageCacheDialog = visible) }
}

internal fun XccxAppViewModel.clearImageCache() {
    runtimeInfo.clearImageCache()
    mutableState.update { it.copy(showClearImageCacheDialog = false, imageCacheSizeBytes = runtimeInfo.imageCacheSizeBytes) }
    showNotice("缓存已清除")
}

internal fun XccxAppViewModel.checkForAppUpdate() {
    scope.launch {
        when (val result = repository.checkForUpdate(runtimeInfo.platformCode, runtimeInfo.versionName, runtimeInfo.versionCode)) {
            is RepositoryResult.Failure -> showNotice(result.message)
            is RepositoryResult.Success ->
                if (result.data.updateAvailable && result.data.latestRelease != null) {
                    mutableState.update { it.copy(appUpdate = result.data, showAppUpdateDialog = true) }
                } else {
                    showNotice("当前已是最新版本")
                }
        }
    }
}

internal fun XccxAppViewModel.dismissAppUpdate() {
    mutableState.update { it.copy(showAppUpdateDialog = false) }
}

/**
 * Downloads and opens the package when the server allows downloads on Android; otherwise the
 * release's store page (or the platform's, or the app market) takes over.
 */
internal fun XccxAppViewModel.installAppUpdate() {
    val decision = state.value.appUpdate ?: return
    val release = decision.latestRelease ?: return
    val packageUrl = release.packageUrl
    if (!decision.androidStoreDownloadEnabled || packageUrl == null) {
        runtimeInfo.openExternalUrl(release.storeUrl ?: defaultAppStoreUrl() ?: androidApplicationStoreUrl)
        return
    }
    if (state.value.isDownloadingAppUpdate) return
    mutableState.update { it.copy(isDownloadingAppUpdate = true, appUpdateDownloadProgress = 0f) }
    scope.launch {
        val result = runtimeInfo.downloadAndOpenExternalFile(packageUrl) { downloaded, total ->
            mutableState.update { it.copy(appUpdateDownloadProgress = if (total > 0) downloaded.toFloat() / total else null) }
        }
        mutableState.update {
            it.copy(
                isDownloadingAppUpdate = false,
                appUpdateDownloadProgress = null,
                // A forced update keeps its dialog, so the app can't be used until it is installed.
                showAppUpdateDialog = decision.forceUpdate || result.isFailure,
            )
        }
        result.exceptionOrNull()?.let { showNotice(it.message ?: "下载安装包失败") }
    }
}

/** A guest is sent to log in; a signed-in user who is not a merchant, to apply for a shop. */
internal fun XccxAppViewModel.handleRestrictedAction() {
    when {
        currentSession == null -> {
            showNotice("请先登录")
            navigate(AppRoute.Login)
        }
        state.value.accountProfile?.role != AccountRole.MERCHANT -> {
            showNotice("该功能仅对认证商家开放，请先申请入驻")
            navigate(AppRoute.MerchantApplicationDetail)
        }
    }
}
