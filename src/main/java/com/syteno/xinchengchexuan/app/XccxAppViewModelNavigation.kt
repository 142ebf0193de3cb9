package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

// Long enough for the splash logo animation to finish before the first screen replaces it.
private const val minimumSplashMillis = 1_200L

/**
 * Restores the stored session, loads what the first screen needs, then leaves Splash.
 */
internal fun XccxAppViewModel.start() {
    sessionStore.read()?.let { loadAccountSession(it, openCurrentMerchantWorkspace = false) }
    checkInitialPrivacyConsent()
    loadAgreements()
    loadFindCarHome()
    refreshNotificationPermission()
    loadPostSearchHistory()
    resetPostEditor()
    promptNotificationPermissionWhenDue()
    scope.launch {
        delay(minimumSplashMillis)
        mutableState.update {
            if (it.route == AppRoute.Splash) it.copy(route = AppRoute.FindCarHome, selectedTab = MainTab.FIND_CAR) else it
        }
    }
}

internal fun XccxAppViewModel.loadAccountSession(session: StoredAppSession, openCurrentMerchantWorkspace: Boolean) {
    currentSession = session
    connectTencentIm()
    loadCurrentAccount(session)
    refreshAccountProfile()
    val snapshot = session.accountSnapshot ?: return
    mutableState.update { it.copy(accountProfile = it.accountProfile ?: snapshot.toPlaceholderProfile(snapshot.isMerchant)) }
}

/** What the Me tab shows before the backend answers: what the stored session remembers, no counts. */
internal fun StoredAccountSnapshot?.toPlaceholderProfile(isMerchant: Boolean) = AccountProfileState(
    nickname = this?.nickname.orEmpty(),
    avatarUrl = this?.avatarUrl,
    phoneMask = this?.phoneMask,
    accountLabel = if (isMerchant) "商家" else "用户",
    regionName = null,
    bio = this?.bio,
    publishedPostCount = 0,
    receivedLikeCount = 0,
    followerCount = 0,
    favoriteListingCount = 0,
    favoritePostCount = 0,
    followingCount = 0,
    recentPost = null,
    salespersonId = this?.salespersonId,
    wechatNickname = this?.wechatNickname,
)

internal fun XccxAppViewModel.loadAgreements() {
    mutableState.update { it.copy(agreements = LoadState.Loading) }
    scope.launch {
        val result = repository.getAgreements()
        mutableState.update { it.copy(agreements = result.toLoadState()) }
        (result as? RepositoryResult.Success)?.let { reconcileAgreementConsents(it.data) }
    }
}

/**
 * A main tab's route replaces the stack, as choosing its tab would; any other route is pushed.
 */
internal fun XccxAppViewModel.navigate(route: AppRoute) {
    val tab = route.toMainTab()
    if (tab != null) {
        selectTab(tab)
        return
    }
    mutableState.update {
        if (it.route == route) it else it.copy(route = route, backStack = it.backStack + it.route)
    }
    loadFindCarRoute(route)
    if (route == AppRoute.Settings) refreshImageCacheSize()
    openProfileRoute(route)
    openMerchantListingRoute(route)
    openListingEditorRoute(route)
}

internal fun XccxAppViewModel.selectTab(tab: MainTab) {
    mutableState.update { it.copy(route = tab.toRoute(), selectedTab = tab, backStack = emptyList()) }
    openProfileTab(tab)
}

internal fun XccxAppViewModel.navigateBack() {
    if (holdBackForPostEditor() || holdBackForListingEditor()) return
    navigateBackImmediately()
}

/**
 * Pops the back stack; on a tab root other than find-car, back leads to the find-car tab so the
 * app is only left from there.
 */
internal fun XccxAppViewModel.navigateBackImmediately() {
    mutableState.update {
        val previous = it.backStack.lastOrNull()
        when {
            previous != null -> it.copy(
                route = previous,
                backStack = it.backStack.dropLast(1),
                selectedTab = previous.toMainTab() ?: it.selectedTab,
            )
            it.route != AppRoute.FindCarHome && it.route != AppRoute.Splash ->
                it.copy(route = AppRoute.FindCarHome, selectedTab = MainTab.FIND_CAR)
            else -> it
        }
    }
    // Back on the Me tab, it shows the account afresh, as choosing the tab does.
    if (mutableState.value.route == AppRoute.Profile) openProfileTab(MainTab.PROFILE)
}

internal fun MainTab.toRoute(): AppRoute =
    when (this) {
        MainTab.FIND_CAR -> AppRoute.FindCarHome
        MainTab.COMMUNITY -> AppRoute.Community
        MainTab.SERVICE -> AppRoute.Service
        MainTab.MESSAGES -> AppRoute.Messages
        MainTab.PROFILE -> AppRoute.Profile
    }

internal fun XccxAppViewModel.showNotice(message: String) {
    mutableState.update { it.copy(notice = AppNotice(id = ++nextNoticeId, message = message)) }
}

internal fun XccxAppViewModel.dismissNotice() {
    mutableState.update { it.copy(notice = null) }
}
