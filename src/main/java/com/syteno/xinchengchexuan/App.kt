/*
 * Builds one view model, collects its state flow, and draws either the splash screen or the routed
 * screen with a bottom tab bar under it, with dialogs and a timed notice on top. Every screen gets
 * the same state snapshot and the same dispatch function. Intents go through dispatch to the view
 * model, which publishes a new state, and that new state recomposes App. The platform services and
 * the base-URL flag are read only when the view model is first created, because the remember block
 * has no keys. After each composition, the host callback gets the current state and dispatch.
 */
package com.syteno.xinchengchexuan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.HomeRepairService
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AgreementConsentStore
import com.syteno.xinchengchexuan.app.AppExitHandler
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppRuntimeInfo
import com.syteno.xinchengchexuan.app.AppSessionStore
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.AvatarImagePicker
import com.syteno.xinchengchexuan.app.InAppWebContentLauncher
import com.syteno.xinchengchexuan.app.KtorAppRepository
import com.syteno.xinchengchexuan.app.MainTab
import com.syteno.xinchengchexuan.app.RegionCacheStore
import com.syteno.xinchengchexuan.app.SalespersonQrScanner
import com.syteno.xinchengchexuan.app.UnavailableAgreementConsentStore
import com.syteno.xinchengchexuan.app.UnavailableAppExitHandler
import com.syteno.xinchengchexuan.app.UnavailableAppSessionStore
import com.syteno.xinchengchexuan.app.UnavailableAvatarImagePicker
import com.syteno.xinchengchexuan.app.UnavailableInAppWebContentLauncher
import com.syteno.xinchengchexuan.app.UnavailableNativeShareMaterialLauncher
import com.syteno.xinchengchexuan.app.UnavailableRegionCacheStore
import com.syteno.xinchengchexuan.app.UnavailableSalespersonQrScanner
import com.syteno.xinchengchexuan.app.UnavailableVehicleAttributeCacheStore
import com.syteno.xinchengchexuan.app.UnavailableWechatLoginLauncher
import com.syteno.xinchengchexuan.app.VehicleAttributeCacheStore
import com.syteno.xinchengchexuan.app.WechatLoginLauncher
import com.syteno.xinchengchexuan.app.XccxAppViewModel
import com.syteno.xinchengchexuan.app.connectTencentIm
import com.syteno.xinchengchexuan.app.icpRecordQueryUrl
import com.syteno.xinchengchexuan.app.loadMerchantGrowth
import com.syteno.xinchengchexuan.app.loadMerchantWorkspace
import com.syteno.xinchengchexuan.components.rememberXccxImageCacheController
import com.syteno.xinchengchexuan.components.xccxCommunityTabIcon
import com.syteno.xinchengchexuan.components.xccxProfileTabIcon
import com.syteno.xinchengchexuan.design.XccxTheme
import com.syteno.xinchengchexuan.screens.AboutPlatformScreen
import com.syteno.xinchengchexuan.screens.AccountLogoutDialog
import com.syteno.xinchengchexuan.screens.AccountManagementScreen
import com.syteno.xinchengchexuan.screens.AcquisitionResultsScreen
import com.syteno.xinchengchexuan.screens.AcquisitionScreen
import com.syteno.xinchengchexuan.screens.AppShellDialogs
import com.syteno.xinchengchexuan.screens.BusinessDataScreen
import com.syteno.xinchengchexuan.screens.CommunityScreen
import com.syteno.xinchengchexuan.screens.ConversationScreen
import com.syteno.xinchengchexuan.screens.CostStatisticsScreen
import com.syteno.xinchengchexuan.screens.FavoriteListingsScreen
import com.syteno.xinchengchexuan.screens.FavoritesScreen
import com.syteno.xinchengchexuan.screens.FindCarHomeScreen
import com.syteno.xinchengchexuan.screens.FollowingScreen
import com.syteno.xinchengchexuan.screens.HelpFeedbackScreen
import com.syteno.xinchengchexuan.screens.ListingDetailScreen
import com.syteno.xinchengchexuan.screens.ListingSearchScreen
import com.syteno.xinchengchexuan.screens.LoginScreen
import com.syteno.xinchengchexuan.screens.MembershipRenewalScreen
import com.syteno.xinchengchexuan.screens.MerchantApplicationRecordsScreen
import com.syteno.xinchengchexuan.screens.MerchantApplicationScreen
import com.syteno.xinchengchexuan.screens.MerchantBenefitsScreen
import com.syteno.xinchengchexuan.screens.MerchantListingCostsScreen
import com.syteno.xinchengchexuan.screens.MerchantListingDetailScreen
import com.syteno.xinchengchexuan.screens.MerchantListingsScreen
import com.syteno.xinchengchexuan.screens.MerchantPendingListingsScreen
import com.syteno.xinchengchexuan.screens.MerchantVehicleParametersScreen
import com.syteno.xinchengchexuan.screens.MessagesScreen
import com.syteno.xinchengchexuan.screens.MyFeedbackScreen
import com.syteno.xinchengchexuan.screens.MyPostDetailScreen
import com.syteno.xinchengchexuan.screens.MyPostsScreen
import com.syteno.xinchengchexuan.screens.PasswordChangeScreen
import com.syteno.xinchengchexuan.screens.PasswordResetScreen
import com.syteno.xinchengchexuan.screens.PasswordSetupScreen
import com.syteno.xinchengchexuan.screens.PhoneBindingScreen
import com.syteno.xinchengchexuan.screens.PlatformRulesScreen
import com.syteno.xinchengchexuan.screens.PointsHistoryScreen
import com.syteno.xinchengchexuan.screens.PointsRulesScreen
import com.syteno.xinchengchexuan.screens.PostDetailScreen
import com.syteno.xinchengchexuan.screens.PostEditorScreen
import com.syteno.xinchengchexuan.screens.ListingDraftsScreen
import com.syteno.xinchengchexuan.screens.ListingEditorScreen
import com.syteno.xinchengchexuan.screens.PostSearchScreen
import com.syteno.xinchengchexuan.screens.ProfileEditScreen
import com.syteno.xinchengchexuan.screens.ProfileScreen
import com.syteno.xinchengchexuan.screens.ServiceScreen
import com.syteno.xinchengchexuan.screens.SettingsScreen
import com.syteno.xinchengchexuan.screens.UserProfileScreen
import com.syteno.xinchengchexuan.screens.MerchantProfileScreen
import com.syteno.xinchengchexuan.screens.VehicleParametersScreen
import com.syteno.xinchengchexuan.screens.SplashScreen
import kotlinx.coroutines.delay

// How long a notice stays before it is dismissed on its own.
private const val noticeVisibleMillis = 2_500L

/**
 * The whole app. [useReleaseApiBaseUrl] picks the release backend; otherwise the debug base URL
 * setting (writeDebugApiBaseUrl) decides, so development builds can point at any backend.
 */
@Composable
fun App(
    wechatLoginLauncher: WechatLoginLauncher = UnavailableWechatLoginLauncher,
    avatarImagePicker: AvatarImagePicker = UnavailableAvatarImagePicker,
    salespersonQrScanner: SalespersonQrScanner = UnavailableSalespersonQrScanner,
    sessionStore: AppSessionStore = UnavailableAppSessionStore,
    appRuntimeInfo: AppRuntimeInfo = defaultAppRuntimeInfo(UnavailableNativeShareMaterialLauncher),
    regionCacheStore: RegionCacheStore = UnavailableRegionCacheStore,
    vehicleAttributeCacheStore: VehicleAttributeCacheStore = UnavailableVehicleAttributeCacheStore,
    agreementConsentStore: AgreementConsentStore = UnavailableAgreementConsentStore,
    externalWebPageLauncher: InAppWebContentLauncher = UnavailableInAppWebContentLauncher,
    appExitHandler: AppExitHandler = UnavailableAppExitHandler,
    useReleaseApiBaseUrl: Boolean = true,
    onWillProcessIntent: (AppUiState, (AppIntent) -> Unit) -> Unit = { _, _ -> },
) {
    // The view model outlives recompositions: the runtime info the host rebuilds on each pass
    // is taken once.
    val viewModel = remember {
        // The base URL is chosen once, inside remember, so changing useReleaseApiBaseUrl on a
        // later composition does not change which backend the repository talks to.
        val baseUrl = if (useReleaseApiBaseUrl) defaultApiBaseUrl() else debugApiBaseUrlOrDefault()
        // The repository and the view model get the same session store and cache stores, so both
        // work on the same stored session and cached regions and vehicle attributes.
        XccxAppViewModel(
            repository = KtorAppRepository(
                baseUrl, sessionStore, regionCacheStore = regionCacheStore, vehicleAttributeCacheStore = vehicleAttributeCacheStore,
            ),
            runtimeInfo = appRuntimeInfo,
            sessionStore = sessionStore,
            wechatLoginLauncher = wechatLoginLauncher,
            avatarImagePicker = avatarImagePicker,
            salespersonQrScanner = salespersonQrScanner,
            regionCacheStore = regionCacheStore,
            vehicleAttributeCacheStore = vehicleAttributeCacheStore,
            agreementConsentStore = agreementConsentStore,
            externalWebPageLauncher = externalWebPageLauncher,
            appExitHandler = appExitHandler,
        )
    }
    // Keyed on viewModel, which never changes because it is remembered without keys, so the
    // returned disposable's onDispose runs only when App leaves the composition.
    DisposableEffect(viewModel) { ViewModelDisposable(viewModel) }
    // Remembered per view model, so every recomposition hands the screens the same dispatch
    // instance instead of a new lambda.
    val dispatch: (AppIntent) -> Unit = remember(viewModel) { AppIntentDispatcher(viewModel) }
    // collectAsState without an initial value reads the state flow's current value, so the first
    // frame already has the view model's real state.
    val state by viewModel.state.collectAsState()
    // Read here, not only inside the effect, so every new state recomposes App and reaches the host.
    val currentState = state
    // SideEffect runs after every composition of App that succeeds, so the host sees each state
    // App has drawn, paired with the same dispatch the screens use.
    SideEffect { onWillProcessIntent(currentState, dispatch) }
    // A null cache directory is passed on as orEmpty. The controller supplies the ImageLoader
    // given to the routed screens and the clearCaches action given to the shell dialogs.
    val imageCache = rememberXccxImageCacheController(viewModel.runtimeInfo.imageCacheDirectoryPath.orEmpty())

    // The outer Box stacks its children in order. Anything declared after the route content, such
    // as the dialogs and the notice, is drawn above it.
    XccxTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            // The splash screen takes the whole screen. It gets no safe-drawing padding and no tab
            // bar.
            if (state.route == AppRoute.Splash) {
                SplashScreen()
            } else {
                // safeDrawingPadding keeps the route content and the tab bar clear of the system
                // bars and cutouts.
                Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    // weight(1f) gives the route content all the height the tab bar does not use,
                    // so the bar stays at the bottom.
                    Box(modifier = Modifier.weight(1f)) {
                        AppRouteContent(state, dispatch, viewModel, imageCache.imageLoader)
                    }
                    // Both conditions must hold. A main-tab route reached with something on the
                    // back stack hides the bar, and so does a route outside mainTabRoutes, such as
                    // Settings, even with an empty back stack.
                    if (state.backStack.isEmpty() && state.route in mainTabRoutes) {
                        AppBottomTabs(state.selectedTab, dispatch)
                    }
                }
            }
            // The logout dialog sits outside the splash branch, so it is composed on every state,
            // and the dialog itself reads state to decide what to show.
            AccountLogoutDialog(state, dispatch)
            // The shell dialogs can open external pages through the view model's launcher and can
            // clear the image caches through the controller created above.
            AppShellDialogs(state, dispatch, viewModel.externalWebPageLauncher::open, imageCache::clearCaches)
            // Only one notice is shown at a time, the one currently in state.
            state.notice?.let { notice ->
                LaunchedEffect(notice.id) {
                    // The timer restarts only when notice.id changes. A new notice cancels the old
                    // timer and starts its own full 2.5 seconds: a notice shown at 0 s and
                    // replaced at 1 s is dismissed at about 3.5 s.
                    delay(noticeVisibleMillis)
                    dispatch(AppIntent.DismissNotice)
                }
                // Drawn without Snackbar's Surface, which takes every touch: taps reach the tabs and bars under it.
                Text(
                    notice.message,
                    color = SnackbarDefaults.contentColor,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth()
                        .background(SnackbarDefaults.color, SnackbarDefaults.shape).padding(16.dp),
                )
            }
        }
    }
}

/**
 * The five routes where the bottom tab bar may appear. Any other route hides it.
 */
private val mainTabRoutes = setOf(AppRoute.FindCarHome, AppRoute.Community, AppRoute.Service, AppRoute.Messages, AppRoute.Profile)

/**
 * One branch per route; the when has no else, so a new route does not compile until it has its
 * screen here.
 */
@Composable
private fun AppRouteContent(state: AppUiState, dispatch: (AppIntent) -> Unit, viewModel: XccxAppViewModel, imageLoader: ImageLoader) {
    // route is bound here so the data-carrying branches can pass their ids, or the whole route, to
    // their screens.
    when (val route = state.route) {
        // App shell
        AppRoute.Splash -> SplashScreen()
        // The About screen gets a callback that opens icpRecordQueryUrl through the external
        // web-page launcher.
        AppRoute.AboutPlatform -> AboutPlatformScreen(dispatch) { viewModel.externalWebPageLauncher.open(icpRecordQueryUrl) }
        // PlatformRules, and ListingEditor further down, get the launcher's open function
        // directly, so they can open any URL they choose.
        AppRoute.PlatformRules -> PlatformRulesScreen(state, dispatch, viewModel.externalWebPageLauncher::open)
        AppRoute.Settings -> SettingsScreen(state, dispatch)

        // Account
        AppRoute.Login -> LoginScreen(state, dispatch)
        // The account screens get only state and dispatch. All their work goes through intents
        // handled by dispatchAccount.
        AppRoute.PhoneBinding -> PhoneBindingScreen(state, dispatch)
        AppRoute.PasswordSetup -> PasswordSetupScreen(state, dispatch)
        AppRoute.PasswordChange -> PasswordChangeScreen(state, dispatch)
        AppRoute.PasswordReset -> PasswordResetScreen(state, dispatch)
        AppRoute.AccountManagement -> AccountManagementScreen(state, dispatch)

        // Profile
        AppRoute.Profile -> ProfileScreen(state, dispatch, imageLoader)
        AppRoute.ProfileEdit -> ProfileEditScreen(state, dispatch, imageLoader)
        AppRoute.Favorites -> FavoritesScreen(state, dispatch, imageLoader)
        AppRoute.FavoriteListings -> FavoriteListingsScreen(state, dispatch, imageLoader)
        AppRoute.Following -> FollowingScreen(state, dispatch)
        AppRoute.MyPosts -> MyPostsScreen(state, dispatch)
        is AppRoute.MyPostDetail -> MyPostDetailScreen(route.postId, state, dispatch)
        AppRoute.HelpFeedback -> HelpFeedbackScreen(state, dispatch, imageLoader)
        AppRoute.MyFeedback -> MyFeedbackScreen(state, dispatch)

        // Find a car
        AppRoute.FindCarHome -> FindCarHomeScreen(state, dispatch, imageLoader)
        is AppRoute.ListingSearch -> ListingSearchScreen(state, dispatch, imageLoader)
        is AppRoute.ListingDetail -> ListingDetailScreen(route, state, dispatch, imageLoader)
        is AppRoute.VehicleParameters -> VehicleParametersScreen(state, dispatch)
        is AppRoute.MerchantProfile -> MerchantProfileScreen(state, dispatch, imageLoader)

        // Community
        AppRoute.Community -> CommunityScreen(state, dispatch, imageLoader)
        AppRoute.PostSearch -> PostSearchScreen(state, dispatch, imageLoader)
        is AppRoute.PostDetail -> PostDetailScreen(route.postId, state, dispatch, imageLoader)
        is AppRoute.PublicProfile -> UserProfileScreen(route.profileId, state, dispatch, imageLoader)
        is AppRoute.UserProfile -> UserProfileScreen(route.userId, state, dispatch, imageLoader)
        // Creating and editing a post share PostEditorScreen. The editing flag is the only
        // difference passed in.
        AppRoute.PostCreate -> PostEditorScreen(editing = false, state, dispatch, imageLoader)
        is AppRoute.PostEdit -> PostEditorScreen(editing = true, state, dispatch, imageLoader)

        // Messages
        AppRoute.Messages -> MessagesScreen(state, dispatch) { viewModel.connectTencentIm() }
        is AppRoute.Conversation -> ConversationScreen(state, route.conversationId, dispatch) { viewModel.connectTencentIm() }

        // Merchant onboarding and membership
        AppRoute.Service -> ServiceScreen(state, dispatch, viewModel.currentSession != null, viewModel::loadMerchantWorkspace)
        // Both the Service screen and the application records screen get loadMerchantWorkspace as
        // a function reference, so each can trigger the workspace load.
        AppRoute.MerchantApplicationRecords -> MerchantApplicationRecordsScreen(state, dispatch, imageLoader, viewModel::loadMerchantWorkspace)
        AppRoute.MerchantApplicationDetail -> MerchantApplicationScreen(state, dispatch, imageLoader)
        // Benefits and membership renewal load merchant growth together with membership, and
        // PointsRules loads it without membership.
        AppRoute.MerchantBenefits -> MerchantBenefitsScreen(state, dispatch) { viewModel.loadMerchantGrowth(withMembership = true) }
        AppRoute.PointsHistory -> PointsHistoryScreen(state, dispatch)
        AppRoute.PointsRules -> PointsRulesScreen(state, dispatch) { viewModel.loadMerchantGrowth(withMembership = false) }
        AppRoute.MembershipRenewal -> MembershipRenewalScreen(state, dispatch) { viewModel.loadMerchantGrowth(withMembership = true) }

        // Publish a listing
        AppRoute.ListingDrafts -> ListingDraftsScreen(state, dispatch)
        is AppRoute.ListingEditor -> ListingEditorScreen(state, dispatch, imageLoader, viewModel.externalWebPageLauncher::open)

        // Manage listings
        AppRoute.MerchantListings -> MerchantListingsScreen(state, dispatch, viewModel.runtimeInfo.imageCacheDirectoryPath)
        AppRoute.MerchantPendingListings -> MerchantPendingListingsScreen(state, dispatch, viewModel.runtimeInfo.imageCacheDirectoryPath)
        is AppRoute.MerchantListingDetail -> MerchantListingDetailScreen(route.listingId, state, dispatch, viewModel.runtimeInfo.imageCacheDirectoryPath)
        is AppRoute.MerchantVehicleParameters -> MerchantVehicleParametersScreen(route.listingId, state, dispatch)
        is AppRoute.MerchantListingCosts -> MerchantListingCostsScreen(route, state, dispatch)

        // Merchant tools
        AppRoute.BusinessData -> BusinessDataScreen(state, dispatch)
        // The merchant tool screens other than AcquisitionResults work from state and dispatch
        // alone.
        AppRoute.CostStatistics -> CostStatisticsScreen(state, dispatch)
        AppRoute.Acquisition -> AcquisitionScreen(state, dispatch)
        AppRoute.AcquisitionResults -> AcquisitionResultsScreen(state, dispatch, imageLoader)
    }
}

/**
 * Ties each main tab to the label and icon drawn for it in the bar.
 */
private class AppTab(val tab: MainTab, val label: String, val icon: ImageVector)

/**
 * The order of this list is the left-to-right order of the bar, and each MainTab appears once.
 */
private val appTabs = listOf(
    AppTab(MainTab.FIND_CAR, "找车", Icons.Rounded.DirectionsCar),
    AppTab(MainTab.COMMUNITY, "社区", xccxCommunityTabIcon),
    AppTab(MainTab.SERVICE, "服务", Icons.Rounded.HomeRepairService),
    AppTab(MainTab.MESSAGES, "消息", Icons.Rounded.Chat),
    AppTab(MainTab.PROFILE, "我的", xccxProfileTabIcon),
)

/**
 * Draws the bar from appTabs, and each item's look depends only on selectedTab.
 */
@Composable
private fun AppBottomTabs(selectedTab: MainTab, dispatch: (AppIntent) -> Unit) {
    /**
     * The Material 3 NavigationBar lays the items out in one row in the order they are emitted.
     */
    NavigationBar {
        // An item counts as selected when its tab equals selectedTab. Tapping any item, including
        // the one already selected, dispatches SelectTab, and the icon has no content description
        // because the visible label names it.
        appTabs.forEach { item ->
            NavigationBarItem(
                selected = item.tab == selectedTab,
                onClick = { dispatch(AppIntent.SelectTab(item.tab)) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}
