/*
 * Holds the rules for turning vehicle-recognition parameters and free text into listing values,
 * the formatting of prices and costs, and the conversions from RepositoryResult into LoadState
 * that screens render. Its remaining helpers set the order of share images, strip links from share
 * text and build quick-filter search filters. The view model at the bottom owns one
 * MutableStateFlow of AppUiState and routes every AppIntent through dispatch to a handler. Those
 * handlers read and update that shared state and launch work in the view model's scope.
 * Construction runs start() before any intent arrives, and close() cancels that scope before it
 * closes the repository.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.ListingAttributeFilter
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update

/**
 * Region levels as plain numbers: 1 for a province, 2 for a city.
 */
internal const val provinceRegionLevel = 1
internal const val cityRegionLevel = 2

/**
 * Anchored at both ends to exactly six digits 0-9, so a code with a letter, a space or a seventh
 * digit does not match.
 */
internal val cityCodePattern = Regex("^[0-9]{6}$")

/**
 * A market: scheme link that asks the platform to open the store page for this app's package id.
 */
internal const val androidApplicationStoreUrl =
    "market://details?id=com.syteno.xinchengchexuan"

/**
 * Page sizes for cursor-paged requests: 20 items per page for signed-in lists, favorites and
 * top-level post comments. Each comment first shows only 3 replies.
 */
internal const val authenticatedListPageSize = 20
internal const val favoritePageSize = 20
internal const val initialPostCommentPageSize = 20
internal const val initialCommentReplyPageSize = 3
/**
 * Upper bounds on how many images each picker flow may hold. Vehicle images and vehicle
 * attachments are capped separately, at 20 each.
 */
internal const val maximumFeedbackImageCount = 3
internal const val maximumPostImageCount = 10
internal const val maximumVehicleImageCount = 20
internal const val maximumVehicleAttachmentCount = 20
/**
 * Private because only orderedShareImageUrls reads it. The WeChat contacts channel takes at most 9
 * images.
 */
private const val maximumWechatContactShareImageCount = 9
/**
 * Thresholds a listing must meet: at least 3 vehicle images, and condition text of at least 10
 * characters. Highlights may not exceed 200 characters.
 */
internal const val minimumListingVehicleImages = 3
internal const val minimumListingConditionLength = 10
internal const val maximumListingHighlightsLength = 200

// One week.
internal const val notificationPermissionPromptIntervalMillis = 604_800_000L

/**
 * Builds the image list for a share. The order is vehicle images first, then the inspection report
 * if present, then attachments.
 */
fun orderedShareImageUrls(
    channel: ShareChannel,
    vehicleImageUrls: List<String>,
    inspectionReportUrl: String?,
    attachmentUrls: List<String>,
): List<String> {
    // Blank entries are dropped before any cap is applied, so a blank URL never uses up one of the
    // limited slots.
    val orderedUrls =
        (vehicleImageUrls + listOfNotNull(inspectionReportUrl) + attachmentUrls)
            .filter(String::isNotBlank)
    // The when is exhaustive over ShareChannel, so adding a channel will not compile until its
    // limit is decided here.
    return when (channel) {
        // Only the first 9 URLs are kept. With 12 vehicle images this keeps 9 of them and drops
        // the report and all attachments, because those come later in the order.
        ShareChannel.WECHAT_CONTACTS -> orderedUrls.take(maximumWechatContactShareImageCount)
        // These channels receive every non-blank URL with no cap.
        ShareChannel.WECHAT_MOMENTS,
        ShareChannel.DOUYIN_MESSAGES,
        ShareChannel.XIAOHONGSHU,
        -> orderedUrls
    }
}

private val shareTextUrlPattern = Regex("(?i)(?:https?://|www\\.)\\S+")

/**
 * Turns a loosely written registration date into "yyyy-MM" or "yyyy-MM-dd", or null when it
 * cannot. Any run of non-digits may separate the parts. "2019年3月" gives "2019-03", "2019/3/5"
 * gives "2019-03-05", and "20190305" gives "2019-03-05" because the month takes two digits
 * greedily.
 */
fun normalizeListingRegistrationDate(value: String?): String? {
    // A null or whitespace-only input returns null through the elvis before any matching. The
    // trailing \D* lets a closing suffix character pass.
    val matches = Regex("^(\\d{4})\\D*(\\d{1,2})(?:\\D*(\\d{1,2}))?\\D*$")
        .matchEntire(value?.trim() ?: return null)
        ?: return null
    val year = matches.groupValues[1].toIntOrNull() ?: return null
    val month = matches.groupValues[2].toIntOrNull() ?: return null
    // The day group is optional and comes back empty when absent, so toIntOrNull yields null there
    // rather than failing.
    val day = matches.groupValues[3].toIntOrNull()
    // Ranges are checked without calendar rules, so a day of 31 passes for any month. "2019-13"
    // fails because 13 is not in 1..12.
    if (year !in 1900..2100 || month !in 1..12 || day != null && day !in 1..31) {
        return null
    }
    // Month and day are zero-padded to two digits, so 3 becomes "03".
    val prefix = "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}"
    return if (day == null) prefix else "$prefix-${day.toString().padStart(2, '0')}"
}

/**
 * Parses publicParametersJson again on every call and reads one key. Malformed JSON, a non-object
 * root, a non-primitive value, JSON null or a value that trims to empty all give null, because the
 * whole chain is inside runCatching.
 */
private fun VehicleRecognitionResult.parameterValue(key: String): String? =
    runCatching {
        XccxJson.instance.parseToJsonElement(vehicle.publicParametersJson)
            .jsonObject[key]
            ?.jsonPrimitive
            ?.contentOrNull
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }.getOrNull()

/**
 * Appends an "L" unit to a purely numeric displacement. For example {"displacement":"1.5"} becomes
 * {"displacement":"1.5L"}. Values that are already "1.5L", that are blank, or that are text like
 * "1.5T" come back as the original string unchanged.
 */
fun normalizeListingDisplacementJson(parametersJson: String): String {
    // Any parse failure or non-object root falls to getOrElse, which returns the input untouched.
    // Callers can therefore pass any string.
    return runCatching {
        val parameters = XccxJson.instance.parseToJsonElement(parametersJson).jsonObject
        val displacement = parameters["displacement"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
        // Only digits with an optional decimal part qualify, so "2.0" gets the suffix while ".5"
        // and "2." do not.
        if (displacement.isBlank() || !displacement.matches(Regex("^\\d+(?:\\.\\d+)?$"))) {
            // Returns the caller's original string rather than a re-serialised copy, so an
            // unchanged input keeps its exact formatting.
            return@runCatching parametersJson
        }
        // The copy keeps the other keys. Only the one entry is replaced, and the result is
        // serialised fresh.
        parameters.toMutableMap()
            .apply {
                this["displacement"] = JsonPrimitive(displacement + "L")
            }
            .let(::JsonObject)
            .toString()
    }.getOrElse { parametersJson }
}

/**
 * Maps recognised fuel parameters to a listing energy code. "fueltype" and "fuelmethod" are joined
 * with a space and lower-cased first. The exact-equality tests for "erev" and "ev" therefore only
 * hit when one parameter is present and is exactly that word.
 */
internal fun VehicleRecognitionResult.listingEnergyType(): String? {
    val value =
        listOf(parameterValue("fueltype"), parameterValue("fuelmethod"))
            .filterNotNull()
            .joinToString(" ")
            .lowercase()
    if (value.isBlank()) {
        return null
    }
    // Order matters. Plug-in must be tested before hybrid, because "plug-in hybrid" and "插电式混合"
    // also contain the hybrid keywords, and both before electric, because "plug-in hybrid electric"
    // and "hybrid electric" contain "electric". Missing parameters give null, and unrecognised text
    // gives "other".
    return when {
        "增程" in value || "range extended" in value || "range_extended" in value || value == "erev" ->
            "range_extended"
        "插电" in value || "plug" in value -> "plug_in_hybrid"
        "混合" in value || "油电" in value || "hybrid" in value -> "hybrid"
        "纯电" in value || "electric" in value || value == "ev" -> "electric"
        "柴油" in value || "diesel" in value -> "diesel"
        "汽油" in value || "gasoline" in value || "petrol" in value -> "gasoline"
        else -> "other"
    }
}

/**
 * Maps gear parameters to "manual" or "automatic", joining "geartype" and "gearbox" the same way.
 * It returns "manual" only for a manual keyword with no "手自一体" in the text. "手动挡" gives manual,
 * while "手自一体" or "cvt" give automatic. With no gear parameter the result is null.
 */
internal fun VehicleRecognitionResult.listingTransmissionType(): String? {
    val value =
        listOf(parameterValue("geartype"), parameterValue("gearbox"))
            .filterNotNull()
            .joinToString(" ")
            .lowercase()
    if (value.isBlank()) {
        return null
    }
    // Because the fallback is automatic, any non-blank text that is not recognised counts as
    // automatic rather than unknown.
    return if (("手动挡" in value || "手动变速箱" in value || value == "manual" || value == "mt") && "手自一体" !in value) {
        "manual"
    } else {
        "automatic"
    }
}

/**
 * Upper limit on condition text, pairing with the minimum of 10 characters above.
 */
internal const val maximumListingConditionLength = 1500

/**
 * The fixed purposes offered for manually entered listing costs. As a set, it cannot hold the same
 * purpose twice.
 */
internal val MANUAL_LISTING_COST_PURPOSES =
    setOf("检测", "维修", "清洁", "运输", "其他")

/**
 * Only the five top-level routes have a bottom tab. Every other route yields null, which tells
 * callers the tab selection stays as it is.
 */
internal fun AppRoute.toMainTab(): MainTab? =
    when (this) {
        // Each route maps to the one tab of the same area.
        AppRoute.FindCarHome -> MainTab.FIND_CAR
        AppRoute.Community -> MainTab.COMMUNITY
        AppRoute.Service -> MainTab.SERVICE
        AppRoute.Messages -> MainTab.MESSAGES
        AppRoute.Profile -> MainTab.PROFILE
        else -> null
    }

/**
 * Keeps the data as Content on success. On failure it carries the message, retryable flag and
 * requestId into Error, so the screen can offer a retry and show the id.
 */
internal fun <T> RepositoryResult<T>.toLoadState(): LoadState<T> =
    when (this) {
        is RepositoryResult.Success -> LoadState.Content(data)
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

// Strips URLs and the leftover "了解详情" label lines from shared text.
internal fun String.withoutShareLinks(): String =
    lineSequence()
        .map { line -> shareTextUrlPattern.replace(line, "").trim() }
        .filter { line -> line.isNotBlank() && line != "了解详情：" && line != "了解详情:" }
        .joinToString("\n")

/**
 * Unwraps a cursor page to its items and drops the cursor. A page with no items becomes Empty
 * rather than Content with an empty list.
 */
internal fun <T> RepositoryResult<CursorPage<T>>.toListLoadState(): LoadState<List<T>> =
    when (this) {
        is RepositoryResult.Success ->
            if (data.items.isEmpty()) {
                // Empty lets the screen show its no-data view instead of a blank list.
                LoadState.Empty
            } else {
                LoadState.Content(data.items)
            }
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

/**
 * Unlike toListLoadState this never yields Empty. A merchant with no posts gets Content holding an
 * empty list.
 */
internal fun RepositoryResult<CursorPage<PublicPost>>.toMerchantPostLoadState():
    LoadState<List<PublicPost>> =
    when (this) {
        is RepositoryResult.Success -> LoadState.Content(data.items)
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

/**
 * Turns a quick-filter chip into search filters. A null chip means no chip is selected and gives
 * default, unfiltered filters. Only the SUV case reads state.
 */
internal fun ListingQuickFilter?.toListingSearchFilters(
    state: AppUiState,
): ListingSearchFilters =
    when (this) {
        null -> ListingSearchFilters()
        // Prices are expressed in wan as strings, so the cap is "5" wan.
        ListingQuickFilter.UNDER_FIVE_WAN -> ListingSearchFilters(maximumPriceWan = "5")
        ListingQuickFilter.NEW_ENERGY -> ListingSearchFilters(vehicleFields = mapOf("energyType" to "energy_electric"))
        // The age cap is also a string, in years.
        ListingQuickFilter.NEARLY_NEW -> ListingSearchFilters(maximumAgeYears = "3")
        // The SUV filter is built from the cached vehicle attributes, so it uses whatever option
        // value the server currently offers.
        ListingQuickFilter.SUV -> {
            // Any state other than Content, such as loading or an error, leaves this null, and the
            // fixed fallbacks below are used.
            val vehicleTypeGroup =
                (state.vehicleAttributes as? LoadState.Content)?.value?.items
                    .orEmpty()
                    .firstOrNull { group -> group.title == "车辆类型" }
            val title = vehicleTypeGroup?.title ?: "车辆类型"
            // Picks the first option whose text after its last '|' contains "SUV" in any case. A
            // value without '|' is tested whole. For example "a|紧凑型suv" matches.
            val optionValue =
                vehicleTypeGroup
                    ?.options
                    ?.firstOrNull { option ->
                        option.value.substringAfterLast('|').contains("SUV", ignoreCase = true)
                    }
                    ?.value
                    ?: "越野车/SUV"
            // The filter is a single attribute group with one selected option value.
            ListingSearchFilters(vehicleAttributes = listOf(ListingAttributeFilter(title, listOf(optionValue))))
        }
    }

/**
 * The same rule as toListLoadState for plain lists: an empty list becomes Empty and a failure
 * becomes Error.
 */
internal fun <T> RepositoryResult<List<T>>.toSimpleListLoadState(): LoadState<List<T>> =
    when (this) {
        is RepositoryResult.Success ->
            if (data.isEmpty()) LoadState.Empty else LoadState.Content(data)
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

/**
 * Same empty-to-Empty rule as toSimpleListLoadState, fixed to MyPostSummary.
 */
internal fun RepositoryResult<List<MyPostSummary>>.toMyPostsLoadState(): LoadState<List<MyPostSummary>> =
    when (this) {
        is RepositoryResult.Success ->
            if (data.isEmpty()) LoadState.Empty else LoadState.Content(data)
        is RepositoryResult.Failure -> LoadState.Error(message, retryable, requestId)
    }

private fun normalizeRegionName(name: String): String {
    val suffix =
        listOf(
            "特别行政区",
            "壮族自治区",
            "回族自治区",
            "维吾尔自治区",
            "自治区",
            "省",
            "市",
        ).firstOrNull(name::endsWith)
    return suffix?.let(name::removeSuffix) ?: name
}

/**
 * Any state other than Content gives an empty list, so a loading or failed region list reads as no
 * regions.
 */
internal fun LoadState<List<Region>>.contentOrEmpty(): List<Region> =
    (this as? LoadState.Content)?.value.orEmpty()

// One wan is 1,000,000 cents.
internal fun formatListingPriceWan(priceCent: Long): String {
    // Long division truncates toward zero, giving the whole wan. For example 12_345_000 cents
    // gives 12.
    val integerPart = priceCent / 1_000_000L
    // The remainder's sign is dropped because the sign already sits on the integer part.
    val fractionPart = (priceCent % 1_000_000L).let { value -> if (value < 0L) -value else value }
    // Whole amounts print without a decimal point, so 5_000_000 gives "5".
    if (fractionPart == 0L) {
        return integerPart.toString()
    }
    // The remainder is padded to six digits, and trailing zeros are then trimmed. 345_000 becomes
    // "345", giving "12.345". 50_000 cents becomes "050000", then "05", giving "0.05".
    return "$integerPart.${fractionPart.toString().padStart(6, '0').trimEnd('0')}"
}

/**
 * Formats cents as yuan with at most one decimal place, truncated rather than rounded. 159 gives
 * "1.5", 1_204 gives "12", and 1_250 gives "12.5".
 */
internal fun formatCostAmountYuan(amountCent: Long): String {
    val integerPart = amountCent / 100L
    // Takes the absolute remainder and keeps only its tens digit, which is the first decimal
    // place.
    val firstDecimal = (amountCent % 100L).let { value -> if (value < 0L) -value else value } / 10L
    // A zero first decimal drops the point, so 1_209 prints "12".
    if (firstDecimal == 0L) {
        return integerPart.toString()
    }
    // Between -1 and 0 yuan the integer part is 0 and has no sign, so the minus sign is added here
    // by hand. -50 gives "-0.5", while -150 already gives "-1.5" from its integer part.
    val negativeZero = amountCent < 0L && integerPart == 0L
    return if (negativeZero) {
        "-$integerPart.$firstDecimal"
    } else {
        "$integerPart.$firstDecimal"
    }
}

/**
 * Number of replies fetched by each further reply request after the first 3.
 */
internal const val additionalCommentReplyPageSize = 10

/**
 * Maximum number of remembered post search terms.
 */
internal const val maxPostSearchHistoryCount = 10

/**
 * Owns the whole app state. Every user action arrives as an AppIntent through dispatch; handlers
 * for one area live in the XccxAppViewModel*.kt files beside this one. Work runs on the main
 * dispatcher so state updates and host callbacks stay on the UI thread.
 */
class XccxAppViewModel(
    internal val repository: AppRepository,
    internal val runtimeInfo: AppRuntimeInfo,
    internal val sessionStore: AppSessionStore,
    internal val wechatLoginLauncher: WechatLoginLauncher,
    internal val avatarImagePicker: AvatarImagePicker,
    internal val salespersonQrScanner: SalespersonQrScanner,
    internal val regionCacheStore: RegionCacheStore,
    internal val vehicleAttributeCacheStore: VehicleAttributeCacheStore,
    internal val agreementConsentStore: AgreementConsentStore,
    internal val externalWebPageLauncher: InAppWebContentLauncher,
    internal val appExitHandler: AppExitHandler,
    internal val avatarImageDataReader: AvatarImageDataReader = platformAvatarImageDataReader(),
) {
    /**
     * A SupervisorJob means one failing child coroutine does not cancel its siblings or the scope.
     * Main.immediate runs a launch at once, without a fresh dispatch, when the caller is already
     * on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The initial state only carries the version name and code from runtimeInfo. Everything else
     * starts at AppUiState defaults until start() and later handlers fill it.
     */
    internal val mutableState = MutableStateFlow(
        AppUiState(appVersionName = runtimeInfo.versionName, appVersionCode = runtimeInfo.versionCode),
    )
    /**
     * A read-only view for the UI. Every write goes through mutableState.
     */
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    /** The signed-in session, or null for a guest. */
    internal var currentSession: StoredAppSession? = null
    internal var nextNoticeId = 0L

    // The running share preparation, and the merchant's taps on start it waits for.
    internal var merchantListingShareJob: Job? = null
    /**
     * CONFLATED keeps only the latest value, so sending never suspends, and several taps before a
     * receive collapse into one.
     */
    internal val merchantListingShareStarts = Channel<Boolean>(Channel.CONFLATED)

    /**
     * Runs during construction. It comes after scope, mutableState and the other fields, so they
     * are already initialised when start() uses them, which moving this block above them would
     * break.
     */
    init {
        start()
    }

    /**
     * Routes each intent to one handler. Intents not named in any branch reach the final else and
     * are ignored.
     */
    fun dispatch(intent: AppIntent) {
        when (intent) {
            is AppIntent.Navigate -> navigate(intent.route)
            // Back has no payload, so it is matched by value rather than with is.
            AppIntent.Back -> navigateBack()
            is AppIntent.SelectTab -> selectTab(intent.tab)
            is AppIntent.ShowNotice -> showNotice(intent.message)
            // The dismiss branch takes no message, unlike ShowNotice.
            AppIntent.DismissNotice -> dismissNotice()

            // App shell
            AppIntent.AcceptInitialPrivacyAgreement -> acceptInitialPrivacyAgreement()
            // Declining goes to its own handler and does not share the accept path.
            AppIntent.DeclineInitialPrivacyAgreement -> declineInitialPrivacyAgreement()
            AppIntent.AcceptAgreementUpdates -> acceptAgreementUpdates()
            AppIntent.RefreshNotificationPermission -> refreshNotificationPermission()
            is AppIntent.SetNotificationEnabled -> setNotificationEnabled(intent.enabled)
            // Showing and hiding the clear-image-cache dialog share one function with a flag. Only
            // ClearImageCache does the clearing.
            AppIntent.RequestClearImageCache -> showClearImageCacheDialog(true)
            AppIntent.DismissClearImageCache -> showClearImageCacheDialog(false)
            AppIntent.ClearImageCache -> clearImageCache()
            AppIntent.CheckForAppUpdate -> checkForAppUpdate()
            AppIntent.DismissAppUpdate -> dismissAppUpdate()
            AppIntent.InstallUpdate -> installAppUpdate()
            is AppIntent.RestrictedAction -> handleRestrictedAction()

            // Account
            is AppIntent.SetPhoneAuthMode, is AppIntent.UpdatePhoneAuth, AppIntent.SubmitPhoneLogin, AppIntent.SubmitPhoneRegistration,
            AppIntent.SendPhoneRegistrationCode, AppIntent.RequestSmsCode, AppIntent.StartWechatLogin, AppIntent.ResetWechatLoginState,
            is AppIntent.UpdatePhoneBinding, AppIntent.SendPhoneBindingCode, AppIntent.SubmitPhoneBinding, AppIntent.SubmitPhoneBindingPassword,
            is AppIntent.UpdatePasswordEditor, AppIntent.SendPasswordResetCode, AppIntent.SubmitPasswordReset, AppIntent.SubmitPasswordChange,
            AppIntent.RequestWechatBindingActions, is AppIntent.SelectWechatBindingAction, AppIntent.DismissWechatBindingActions,
            AppIntent.DismissWechatBindingConfirm, AppIntent.ConfirmWechatBindingAction, AppIntent.RequestLogout, AppIntent.DismissLogout,
            AppIntent.ConfirmLogout, AppIntent.RequestAccountCancellation, AppIntent.DismissAccountCancellation,
            AppIntent.ConfirmAccountCancellation -> dispatchAccount(intent)

            // Profile
            is AppIntent.UpdateProfileEditor -> updateProfileEditor(intent.value)
            AppIntent.SubmitProfileEditor -> submitProfileEditor()
            AppIntent.DismissProfileReviewNotice -> dismissProfileReviewNotice()
            // Dialog flags like this one are set directly on state, with no separate handler.
            AppIntent.RequestProfileAvatarChange -> mutableState.update { it.copy(showProfileAvatarSourceDialog = true) }
            AppIntent.DismissProfileAvatarSource -> mutableState.update { it.copy(showProfileAvatarSourceDialog = false) }
            // Camera and photo library share one avatar flow and differ only in the flag.
            AppIntent.SelectProfileAvatarCamera -> selectProfileAvatar(camera = true)
            AppIntent.SelectProfileAvatarFromPhotoLibrary -> selectProfileAvatar(camera = false)
            AppIntent.ScanSalespersonQr -> scanSalespersonQr()
            AppIntent.AcceptSalespersonQrPrivacy -> acceptSalespersonQrPrivacy()
            AppIntent.DismissSalespersonQrPrivacy -> mutableState.update { it.copy(showSalespersonQrPrivacyDialog = false) }
            AppIntent.ConfirmSalespersonBinding -> confirmSalespersonBinding()
            AppIntent.DismissSalespersonBinding -> mutableState.update { it.copy(pendingSalespersonBindingId = null) }
            // Post and listing favorites share one pager, chosen by the type string "post" or
            // "listing".
            AppIntent.LoadMoreFavorites -> loadMoreFavorites("post")
            AppIntent.LoadMoreFavoriteListings -> loadMoreFavorites("listing")
            is AppIntent.SetFollowingFilter -> loadFollows(intent.targetType)
            AppIntent.LoadMoreFollows -> loadMoreFollows()
            is AppIntent.UpdateMyPostsSearch -> mutableState.update { it.copy(myPostsQuery = intent.value) }
            // The query is first stored by UpdateMyPostsSearch, and submitting reloads from that
            // stored value.
            AppIntent.SubmitMyPostsSearch -> loadMyPosts()
            AppIntent.LoadMoreMyPosts -> loadMoreMyPosts()
            is AppIntent.ViewMyPost -> viewMyPost(intent.post)
            is AppIntent.DeleteMyPost -> deleteMyPost(intent.postId)
            is AppIntent.UpdateFeedbackEditor -> updateFeedbackEditor(intent.value)
            AppIntent.SelectFeedbackImagesFromPhotoLibrary -> selectFeedbackImages()
            AppIntent.SubmitFeedback -> submitFeedback()
            AppIntent.LoadMyFeedback -> loadMyFeedback()
            AppIntent.LoadMoreMyFeedback -> loadMoreMyFeedback()
            is AppIntent.SelectMyFeedbackTab -> selectMyFeedbackTab(intent.tab)
            is AppIntent.MarkNotificationRead -> markNotificationsRead(intent.notificationId)
            // Null as the id marks every notification read at once.
            AppIntent.MarkAllNotificationsRead -> markNotificationsRead(null)

            // Find a car
            AppIntent.LoadMoreFeaturedListings -> loadMoreFeaturedListings()
            is AppIntent.SelectRegion -> selectRegion(intent.region)
            is AppIntent.UpdateListingSearch -> mutableState.update { it.copy(listingSearchQuery = intent.value) }
            // The search text is stored separately by UpdateListingSearch, and this branch runs
            // the search.
            AppIntent.SubmitListingSearch -> submitListingSearch()
            is AppIntent.ApplyListingFilters -> applyListingFilters(intent.filters)
            AppIntent.LoadMoreListings -> loadMoreListings()
            is AppIntent.EnsurePublicListingDetail -> ensurePublicListingDetail(intent.listingId, intent.source)
            is AppIntent.ToggleListingFavorite -> toggleListingFavorite(intent.listingId)
            is AppIntent.RevealListingPhone -> revealListingPhone(intent.listingId)
            is AppIntent.CreateConversationForListing -> createConversationForListing(intent.listingId)
            is AppIntent.TencentImMessageSent -> recordListingImContactOnce(intent.userId)
            AppIntent.LoadMoreMerchantProfileListings -> loadMoreMerchantProfileListings()
            AppIntent.LoadMoreMerchantProfilePosts -> loadMoreMerchantProfilePosts()
            is AppIntent.ToggleFollow -> toggleFollow(intent.targetType, intent.targetId, intent.active)

            // Community
            AppIntent.RefreshPosts -> refreshPosts()
            is AppIntent.SelectCommunityType -> selectCommunityType(intent.type)
            AppIntent.LoadMoreCommunity -> loadMoreCommunity()
            is AppIntent.UpdatePostSearch -> updatePostSearch(intent.value)
            AppIntent.SubmitPostSearch -> submitPostSearch()
            AppIntent.ClearPostSearch -> clearPostSearchHistory()
            AppIntent.LoadMorePostSearch -> loadMorePostSearch()
            is AppIntent.RefreshPostDetail -> refreshPostDetail(intent.postId)
            AppIntent.TogglePostLike -> togglePostLike()
            AppIntent.TogglePostFavorite -> togglePostFavorite()
            is AppIntent.SetPostFavorite -> setPostFavorite(intent.postId, intent.active)
            is AppIntent.UpdatePostComment -> mutableState.update { it.copy(postCommentDraft = intent.value) }
            AppIntent.SubmitPostComment -> submitPostComment()
            is AppIntent.StartCommentReply -> startCommentReply(intent.commentId)
            is AppIntent.SetPostCommentSort -> setPostCommentSort(intent.sort)
            AppIntent.LoadMorePostComments -> loadMorePostComments()
            is AppIntent.ExpandCommentReplies -> expandCommentReplies(intent.commentId)
            is AppIntent.LoadMoreCommentReplies -> loadCommentReplies(intent.commentId, reset = false)
            is AppIntent.CollapseCommentReplies -> collapseCommentReplies(intent.commentId)
            is AppIntent.ToggleCommentLike -> toggleCommentLike(intent.commentId)
            AppIntent.FollowPostAuthor -> followPostAuthor()
            AppIntent.RequestPostReport -> requestPostReport()
            is AppIntent.SelectPostReportReason -> mutableState.update { it.copy(postReportReason = intent.value) }
            is AppIntent.UpdatePostReportDescription -> mutableState.update { it.copy(postReportDescription = intent.value) }
            AppIntent.SubmitPostReport -> submitPostReport()
            AppIntent.DismissPostReport -> mutableState.update { it.copy(showPostReportDialog = false) }
            is AppIntent.RefreshPublicProfile -> refreshPublicProfile(intent.targetUserId)
            AppIntent.LoadMoreUserProfilePosts -> loadMoreUserProfilePosts()
            is AppIntent.UpdatePostEditor -> updatePostEditor(intent.value)
            AppIntent.SelectPostImageFromPhotoLibrary -> selectPostImages(camera = false)
            AppIntent.SelectPostImageCamera -> selectPostImages(camera = true)
            AppIntent.SubmitPostEditor -> submitPostEditor()
            AppIntent.SavePostDraft -> savePostDraft()
            AppIntent.ConfirmDiscardPostEditor -> confirmDiscardPostEditor()
            AppIntent.DismissDiscardPostEditor -> mutableState.update { it.copy(showDiscardPostEditorDialog = false) }
            is AppIntent.EditMyPost -> editMyPost(intent.post)

            // Messages
            is AppIntent.EnsureTencentImConversationProfile -> ensureTencentImConversationProfile(intent.userId)
            AppIntent.MarkAllTencentImConversationsRead -> markAllTencentImConversationsRead()

            // Merchant onboarding and membership
            AppIntent.LoadMerchantPointsLedger -> loadMerchantPointsLedger()
            AppIntent.LoadMoreMerchantPointsLedger -> loadMoreMerchantPointsLedger()
            is AppIntent.SelectMerchantApplicationImageCamera -> selectMerchantApplicationImage(intent.target, camera = true)
            is AppIntent.SelectMerchantApplicationImageFromPhotoLibrary -> selectMerchantApplicationImage(intent.target, camera = false)
            AppIntent.DismissMerchantApplicationImageSource -> mutableState.update { it.copy(showMerchantApplicationImageSourceDialog = false, merchantApplicationImageTarget = null) }
            is AppIntent.SubmitMerchantApplication -> submitMerchantApplication(intent)

            // Publish a listing
            is AppIntent.UpdateListingEditor -> updateListingEditor(intent.value)
            AppIntent.SelectVehicleLicenseCamera -> selectVehicleLicense(camera = true)
            AppIntent.SelectVehicleLicenseFromPhotoLibrary -> selectVehicleLicense(camera = false)
            AppIntent.AcceptVehicleLicenseCameraPrivacy -> acceptVehicleLicenseCameraPrivacy()
            AppIntent.DismissVehicleLicenseCameraPrivacy -> mutableState.update { it.copy(showVehicleLicenseCameraPrivacyDialog = false) }
            AppIntent.DismissOnSaleVinOccupation -> dismissOnSaleVinOccupation()
            AppIntent.SelectVehicleImagesFromPhotoLibrary -> selectVehicleImages(camera = false)
            AppIntent.SelectVehicleImageCamera -> selectVehicleImages(camera = true)
            is AppIntent.MoveVehicleImage -> moveVehicleImage(intent.from, intent.to)
            is AppIntent.RemoveVehicleImage -> removeVehicleImage(intent.index)
            // Submitting goes through requestSubmitListing rather than straight to a submit.
            AppIntent.SubmitListing -> requestSubmitListing()
            AppIntent.SelectVehicleAttachmentsFromPhotoLibrary -> selectVehicleAttachments(camera = false)
            AppIntent.SelectVehicleAttachmentCamera -> selectVehicleAttachments(camera = true)
            is AppIntent.RemoveVehicleAttachment -> removeVehicleAttachment(intent.index)
            AppIntent.SelectVehicleInspectionReportFromPhotoLibrary -> selectVehicleInspectionReport(camera = false)
            AppIntent.SelectVehicleInspectionReportCamera -> selectVehicleInspectionReport(camera = true)
            AppIntent.SaveListingDraft -> saveListingDraft()
            AppIntent.ApplyListingDraft -> applyListingDraft()
            AppIntent.DeleteListingDraft -> deleteListingDraft()
            // saveListingDraft runs and returns first, and then also navigates back at once.
            AppIntent.ConfirmSaveListingDraftAndExit -> saveListingDraft().also { navigateBackImmediately() }
            AppIntent.ConfirmDiscardListingChanges -> discardListingChanges()
            AppIntent.DismissSaveListingDraftDialog -> mutableState.update { it.copy(showSaveListingDraftDialog = false) }

            // Manage listings
            AppIntent.RefreshMerchantListings -> loadMerchantListings()
            AppIntent.SubmitMerchantListingSearch -> loadMerchantListings()
            is AppIntent.UpdateMerchantListingSearch -> updateMerchantListingQuery(intent.value)
            is AppIntent.MerchantListingQueryChanged -> updateMerchantListingQuery(intent.query)
            AppIntent.ClearMerchantListingSearch -> clearMerchantListingSearch()
            AppIntent.LoadMoreMerchantListings -> loadMoreMerchantListings()
            is AppIntent.DeleteRejectedMerchantListing -> deleteRejectedMerchantListing(intent.listingId)
            is AppIntent.EnsureMerchantListingDetail -> ensureMerchantListingDetail(intent.listingId)
            is AppIntent.RequestMerchantListingPrice -> requestMerchantListingPrice(intent.listing)
            is AppIntent.UpdateMerchantListingPrice -> mutableState.update { it.copy(merchantListingPriceWan = intent.value) }
            AppIntent.ConfirmMerchantListingPrice -> confirmMerchantListingPrice()
            AppIntent.DismissMerchantListingPrice -> dismissMerchantListingPrice()
            is AppIntent.RequestMerchantListingDelist -> requestMerchantListingDelist(intent.listing)
            is AppIntent.SelectMerchantListingDelistReason -> mutableState.update { it.copy(merchantListingDelistReason = intent.reason) }
            is AppIntent.UpdateMerchantListingDelistAmount -> mutableState.update { it.copy(merchantListingDelistAmountWan = intent.value) }
            AppIntent.ConfirmMerchantListingDelist -> confirmMerchantListingDelist()
            AppIntent.DismissMerchantListingDelist -> dismissMerchantListingDelist()
            AppIntent.DismissMerchantListingDelistResult -> mutableState.update { it.copy(merchantListingDelistResultReason = null) }
            is AppIntent.RequestMerchantListingShare -> requestMerchantListingShare(intent.listing)
            is AppIntent.SelectMerchantListingShareChannel -> selectMerchantListingShareChannel(intent.channel)
            // Start goes to its own handler, and CancelMerchantListingSharePreparation is handled
            // on the next line by a separate one.
            AppIntent.StartMerchantListingShare -> startMerchantListingShare()
            AppIntent.CancelMerchantListingSharePreparation -> cancelMerchantListingSharePreparation()
            AppIntent.CopyMerchantListingShareText -> copyMerchantListingShareText()
            AppIntent.DismissMerchantListingShare -> dismissMerchantListingShare()
            AppIntent.CreateMerchantListingCost -> createMerchantListingCost()
            is AppIntent.EditMerchantListingCost -> editMerchantListingCost(intent.record)
            is AppIntent.UpdateMerchantListingCostPurpose -> mutableState.update { it.copy(merchantListingCostPurpose = intent.value) }
            is AppIntent.UpdateMerchantListingCostAmount -> mutableState.update { it.copy(merchantListingCostAmountYuan = intent.value) }
            AppIntent.SaveMerchantListingCost -> saveMerchantListingCost()
            AppIntent.DismissMerchantListingCostEditor -> dismissMerchantListingCostEditor()
            is AppIntent.RequestDeleteMerchantListingCost -> requestDeleteMerchantListingCost(intent.record)
            AppIntent.ConfirmDeleteMerchantListingCost -> confirmDeleteMerchantListingCost()
            AppIntent.DismissDeleteMerchantListingCost -> dismissDeleteMerchantListingCost()

            // Merchant tools
            is AppIntent.SelectMerchantStatsRange -> selectMerchantStatsRange(intent.range, intent.startDate, intent.endDate)
            is AppIntent.SaveBusinessDataScrollPosition ->
                saveBusinessDataScrollPosition(intent.firstVisibleItemIndex, intent.firstVisibleItemScrollOffset)
            is AppIntent.SelectMerchantCostStatsRange -> selectMerchantCostStatsRange(intent.range, intent.startDate, intent.endDate)
            is AppIntent.UpdateAcquisitionEditor -> updateAcquisitionEditor(intent.value)
            AppIntent.SubmitAcquisition -> submitAcquisition()
            is AppIntent.SelectAcquisitionStatus -> selectAcquisitionStatus(intent.value)
            AppIntent.LoadMoreAcquisitionResults -> loadMoreAcquisitionResults()

            else -> Unit
        }
    }

    /**
     * Call once, when the view model is discarded. Nothing here restarts the scope.
     */
    fun close() {
        // Cancelling first stops in-flight work before the repository closes. Any coroutine
        // launched into this scope afterwards is cancelled at once.
        scope.cancel()
        repository.close()
    }
}
