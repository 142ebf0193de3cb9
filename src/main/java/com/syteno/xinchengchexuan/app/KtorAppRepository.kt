/*
 * Builds the app's Ktor client and a repository that turns each network operation into one HTTP
 * exchange and a RepositoryResult. Operations pick a path plus a query or JSON body and go through
 * get/send for public calls, authenticated for calls that carry a bearer token, or upload for raw
 * image bytes. All of these end in request, which appends the path to baseUrl, and in toResult,
 * which logs the exchange and unwraps the success or failure envelope. guarded wraps each
 * exchange, so thrown exceptions other than cancellation come back as a retryable NETWORK_ERROR.
 * An AUTH_TOKEN_EXPIRED answer on an authenticated call starts refreshAccessToken under
 * refreshLock, and the call is then repeated once. Region and vehicle-attribute lists are synced
 * by version and cached as JSON in their stores.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import com.syteno.xinchengchexuan.logAppNetwork
import com.syteno.xinchengchexuan.model.CreateMerchantListingPayload
import com.syteno.xinchengchexuan.model.MerchantListingWriteResult
import com.syteno.xinchengchexuan.model.OnSaleVinOccupation
import com.syteno.xinchengchexuan.model.VehicleLicenseRecognitionPayload
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import com.syteno.xinchengchexuan.model.ApiFailure
import com.syteno.xinchengchexuan.model.AppFavoriteSummary
import com.syteno.xinchengchexuan.model.AppFollowPayload
import com.syteno.xinchengchexuan.model.AppFollowSummary
import com.syteno.xinchengchexuan.model.AppNotificationsData
import com.syteno.xinchengchexuan.model.AppRegions
import com.syteno.xinchengchexuan.model.AppVehicleAttributes
import com.syteno.xinchengchexuan.model.CreateFeedbackPayload
import com.syteno.xinchengchexuan.model.CreateFeedbackResult
import com.syteno.xinchengchexuan.model.ListingContactReveal
import com.syteno.xinchengchexuan.model.ListingInteractionState
import com.syteno.xinchengchexuan.model.MarkNotificationsReadPayload
import com.syteno.xinchengchexuan.model.MarkNotificationsReadResult
import com.syteno.xinchengchexuan.model.MyFeedbackItem
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.MyReportItem
import com.syteno.xinchengchexuan.model.OffsetPage
import com.syteno.xinchengchexuan.model.RevealListingContactPayload
import com.syteno.xinchengchexuan.model.ApiSuccess
import com.syteno.xinchengchexuan.model.AppUpdateDecision
import com.syteno.xinchengchexuan.model.CommercePrice
import com.syteno.xinchengchexuan.model.CreateShareMaterialPayload
import com.syteno.xinchengchexuan.model.MerchantListingCostDetails
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingDelistPayload
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import com.syteno.xinchengchexuan.model.MerchantListingPricePayload
import com.syteno.xinchengchexuan.model.MerchantListingsData
import com.syteno.xinchengchexuan.model.MerchantVehicleParameters
import com.syteno.xinchengchexuan.model.SaveMerchantListingCostPayload
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.ShareMaterial
import com.syteno.xinchengchexuan.model.CurrentAgreements
import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.ListingFilters
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.CreatePostCommentPayload
import com.syteno.xinchengchexuan.model.CreateReportPayload
import com.syteno.xinchengchexuan.model.MerchantCostStatistics
import com.syteno.xinchengchexuan.model.MerchantGrowthSummary
import com.syteno.xinchengchexuan.model.MerchantListingStatsData
import com.syteno.xinchengchexuan.model.MerchantMembershipSummary
import com.syteno.xinchengchexuan.model.MerchantStatsOverview
import com.syteno.xinchengchexuan.model.PointsLedgerEntry
import com.syteno.xinchengchexuan.model.PostCommentWriteResult
import com.syteno.xinchengchexuan.model.PostInteractionState
import com.syteno.xinchengchexuan.model.SimilarListingSearchResult
import com.syteno.xinchengchexuan.model.VehicleVinData
import com.syteno.xinchengchexuan.model.VehicleVinLookupPayload
import com.syteno.xinchengchexuan.model.PublicComment
import com.syteno.xinchengchexuan.model.PublicListingDetail
import com.syteno.xinchengchexuan.model.PublicListingSummary
import com.syteno.xinchengchexuan.model.PublicMerchantProfile
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicUserProfile
import com.syteno.xinchengchexuan.model.PublicVehicleParameters
import com.syteno.xinchengchexuan.model.TencentImSession
import io.ktor.client.HttpClient
import io.ktor.client.plugins.BodyProgress
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.appendPathSegments
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/**
 * One limit of 12,000 ms is used below for the whole-request, connect and socket timeouts.
 */
private const val appRequestTimeoutMillis = 12_000L

/**
 * HttpCache keeps responses according to their HTTP cache headers. BodyProgress is what makes the
 * onUpload listeners in this file fire. ContentNegotiation uses the shared XccxJson settings, so
 * request bodies and decoded envelopes follow one JSON configuration.
 */
internal fun createAppHttpClient(): HttpClient = HttpClient {
    install(HttpCache)
    install(BodyProgress)
    install(ContentNegotiation) {
        json(XccxJson.instance)
    }
    // requestTimeoutMillis bounds the whole exchange, so an image upload must also finish within
    // the 12 s.
    install(HttpTimeout) {
        requestTimeoutMillis = appRequestTimeoutMillis
        connectTimeoutMillis = appRequestTimeoutMillis
        socketTimeoutMillis = appRequestTimeoutMillis
    }
}

/**
 * Flattens headers into a map from name to all of its values, so a repeated header such as
 * Set-Cookie keeps every value in the logged JSON.
 */
private fun Headers.toNetworkJson(): String {
    val map = buildMap {
        for (entry in entries()) {
            put(entry.key, entry.value)
        }
    }
    return XccxJson.instance.encodeToString<Map<String, List<String>>>(map)
}

/**
 * Builds the params= part of the network log. It combines the query parameters as a multi-valued
 * map with the body as JSON, and both are read back from the request that this response answered.
 */
internal fun HttpResponse.toNetworkRequestParametersJson(): String =
    XccxJson.instance.encodeToString(
        NetworkRequestParameters.serializer(),
        NetworkRequestParameters(
            request.url.parameters.toNetworkMap(),
            request.content.toNetworkJsonElement(),
        ),
    )

/**
 * Uses the same flattening as Headers.toNetworkJson, but returns a map so it can be embedded in
 * NetworkRequestParameters rather than encoded on its own.
 */
private fun Parameters.toNetworkMap(): Map<String, List<String>> = buildMap {
    for (entry in entries()) {
        put(entry.key, entry.value)
    }
}

// Non-byte bodies are summarised by their content type and class name.
private fun OutgoingContent.toNetworkJsonElement(): JsonElement? =
    when (this) {
        is OutgoingContent.NoContent -> null
        is OutgoingContent.ByteArrayContent -> bytes().decodeToString().toNetworkJsonElement()
        else -> buildJsonObject {
            // A body with no declared content type is labelled unknown.
            put("contentType", contentType?.toString()?.let(::JsonPrimitive) ?: JsonPrimitive("unknown"))
            // Records the concrete OutgoingContent class so the log shows what kind of body was
            // sent. Anonymous classes have no simple name and fall back to outgoing-content.
            put("bodyType", JsonPrimitive(this@toNetworkJsonElement::class.simpleName ?: "outgoing-content"))
        }
    }

// Falls back to a plain string primitive when the text is not valid JSON.
private fun String.toNetworkJsonElement(): JsonElement =
    if (isBlank()) {
        // Blank text, including an empty body, is logged as an empty JSON string and never reaches
        // the parser.
        JsonPrimitive("")
    } else {
        // parseToJsonElement throws on text that does not parse as JSON, and runCatching turns
        // that into the string fallback.
        runCatching { XccxJson.instance.parseToJsonElement(this) }
            .getOrElse { JsonPrimitive(this) }
    }

/**
 * Formats response bodies for the log. JSON text is re-encoded with the shared Json settings, and
 * anything else becomes a quoted JSON string. Unlike the request-side helper there is no blank
 * check, so an empty body takes the fallback path.
 */
private fun String.toNetworkJson(): String {
    val element = runCatching { XccxJson.instance.parseToJsonElement(this) }
        .getOrElse { JsonPrimitive(this) }
    return XccxJson.instance.encodeToString(JsonElement.serializer(), element)
}

/**
 * Trims before adding the prefix, so " abc " becomes "Bearer abc". The result is used both for
 * request and for the hand-built header on user and merchant profile reads.
 */
internal fun String.asBearerToken(): String = "Bearer ${trim()}"

/**
 * Body of POST api/auth/refresh, sent through ContentNegotiation with the two fields as its JSON
 * keys.
 */
@Serializable
private data class RefreshAppTokenPayload(
    val refreshToken: String,
    val deviceId: String
)

/**
 * On an authenticated call, this error code starts the refresh-and-retry. refreshAccessToken also
 * returns it when no session is stored, so callers see the same code whenever a login cannot be
 * renewed.
 */
private const val accessTokenExpiredCode = "AUTH_TOKEN_EXPIRED"
/**
 * The request id is read from this response header wherever no envelope supplies one: on 204, on
 * 304 and on unreadable answers.
 */
private const val requestIdHeader = "X-Request-Id"

/**
 * AppRepository over the app's HTTP API at [baseUrl] (paths are listed at the top of
 * stubs/server/.../StubServer.kt). Answers come in the ApiSuccess/ApiFailure envelopes; transport
 * errors and unreadable answers become Failures too, so no call throws. The session store is where
 * a refreshed token pair goes, so a call made with an expired token is repeated once with the new one.
 */
class KtorAppRepository(
    private val baseUrl: String,
    private val sessionStore: AppSessionStore = UnavailableAppSessionStore,
    private val client: HttpClient = createAppHttpClient(),
    private val regionCacheStore: RegionCacheStore = UnavailableRegionCacheStore,
    private val vehicleAttributeCacheStore: VehicleAttributeCacheStore = UnavailableVehicleAttributeCacheStore,
) : AppRepository {
    /**
     * Held for the whole read-refresh-save sequence in refreshAccessToken, so concurrent expired
     * calls refresh one at a time. Mutex is not reentrant, but refreshAppToken goes through send
     * and never takes this lock.
     */
    private val refreshLock = Mutex()

    /**
     * Public call. versionCode is sent as its decimal text, so 42 becomes versionCode=42.
     */
    override suspend fun checkForUpdate(
        platformCode: String,
        versionName: String,
        versionCode: Long
    ): RepositoryResult<AppUpdateDecision> = get("api", "app", "update") {
        parameter("platform", platformCode)
        parameter("versionName", versionName)
        parameter("versionCode", versionCode)
    }

    override suspend fun getListings(
        cursor: String?,
        cityCode: String?,
        filters: ListingSearchFilters
    ): RepositoryResult<CursorPage<PublicListingSummary>> = get("api", "listings") {
        // Ktor's parameter skips null values, so a null cursor or cityCode leaves the key out. The
        // same holds for every nullable parameter in this class.
        parameter("cursor", cursor)
        parameter("cityCode", cityCode)
        // The plain fields go by their model names; defaults (blank query, null bounds) are not
        // encoded, so they are not sent.
        XccxJson.instance.encodeToJsonElement(ListingSearchFilters.serializer(), filters).jsonObject.forEach { (name, value) ->
            parameter(name, (value as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank))
        }
        // An array or object in the encoded filters is not a JsonPrimitive, so the loop above
        // sends nothing for it. Attributes are sent here instead, as one repeated key per value:
        // group color with values red and white gives attribute.color=red&attribute.color=white.
        filters.vehicleAttributes.forEach { filter -> filter.values.forEach { parameter("attribute.${filter.groupName}", it) } }
        // Each vehicle field becomes field.<name>=<value>.
        filters.vehicleFields.forEach { (name, value) -> parameter("field.$name", value) }
    }

    /**
     * Public call with the same cursor paging as getListings, filtered only by an optional city.
     */
    override suspend fun getFeaturedListings(
        cityCode: String?,
        cursor: String?
    ): RepositoryResult<CursorPage<PublicListingSummary>> = get("api", "listings", "featured") {
        parameter("cityCode", cityCode)
        parameter("cursor", cursor)
    }

    override suspend fun getListingFilters(): RepositoryResult<ListingFilters> = get("api", "listings", "filters")

    /**
     * source?.code sends the enum's wire string, so KEYWORD_SEARCH gives source=keyword_search. A
     * null source sends no source parameter.
     */
    override suspend fun getListingDetail(
        listingId: String,
        source: ListingDetailSource?
    ): RepositoryResult<PublicListingDetail> = get("api", "listings", listingId) { parameter("source", source?.code) }

    override suspend fun getVehicleParameters(listingId: String): RepositoryResult<PublicVehicleParameters> =
        get("api", "listings", listingId, "parameters")

    /**
     * This goes through get, so the stored token is attached by hand. An AUTH_TOKEN_EXPIRED answer
     * comes back to the caller without the refresh retry that authenticated performs.
     */
    override suspend fun getUser(userId: String, cursor: String?): RepositoryResult<PublicUserProfile> =
        get("api", "users", userId) {
            parameter("cursor", cursor)
            // Sent when signed in so isFollowing is the viewer's, as for a merchant.
            sessionStore.read()?.let { header(HttpHeaders.Authorization, it.accessToken.asBearerToken()) }
        }

    /**
     * Built the same way as getUser: the stored token is attached by hand on the plain send path.
     */
    override suspend fun getMerchant(merchantId: String, cursor: String?): RepositoryResult<PublicMerchantProfile> =
        get("api", "merchants", merchantId) {
            parameter("cursor", cursor)
            // Sent when signed in so isFollowing is the viewer's; the read is public either way.
            sessionStore.read()?.let { header(HttpHeaders.Authorization, it.accessToken.asBearerToken()) }
        }

    override suspend fun getMerchantPosts(merchantId: String, cursor: String?): RepositoryResult<CursorPage<PublicPost>> =
        get("api", "merchants", merchantId, "posts") { parameter("cursor", cursor) }

    override suspend fun getPosts(cursor: String?, postType: String?): RepositoryResult<CursorPage<PublicPost>> =
        get("api", "posts") {
            parameter("cursor", cursor)
            parameter("type", postType)
        }

    override suspend fun getPost(postId: String): RepositoryResult<PublicPost> = get("api", "posts", postId)

    /**
     * query is non-null and is sent even when empty.
     */
    override suspend fun searchPosts(query: String, cursor: String?): RepositoryResult<CursorPage<PublicPost>> =
        get("api", "posts", "search") {
            parameter("query", query)
            parameter("cursor", cursor)
        }

    /**
     * This public overload sends no cursor, limit, sort or token, only the bare comments path.
     */
    override suspend fun getComments(postId: String): RepositoryResult<CursorPage<PublicComment>> =
        get("api", "posts", postId, "comments")

    override suspend fun getAgreements(
        accessToken: String?,
        privacyPolicyVersion: String?,
        userAgreementVersion: String?
    ): RepositoryResult<CurrentAgreements> {
        // The path and query are built once, so the guest and signed-in branches send the same
        // request. They differ only in the Authorization header and in the refresh handling.
        val path = listOf("api", "agreements")
        val query: HttpRequestBuilder.() -> Unit = {
            parameter("privacyPolicyVersion", privacyPolicyVersion)
            parameter("userAgreementVersion", userAgreementVersion)
        }
        // Readable before sign-in; with a token the server also records the versions as accepted.
        return if (accessToken == null) send(HttpMethod.Get, path, query) else authenticated(accessToken, HttpMethod.Get, path, query)
    }

    override suspend fun getMembershipPrice(): RepositoryResult<CommercePrice> = get("api", "membership", "price")

    /**
     * Goes through send, not authenticated, so a refresh call can never start another refresh.
     * refreshAccessToken calls it while holding refreshLock.
     */
    override suspend fun refreshAppToken(refreshToken: String, deviceId: String): RepositoryResult<AppTokenPair> =
        send(HttpMethod.Post, listOf("api", "auth", "refresh")) { json(RefreshAppTokenPayload(refreshToken, deviceId)) }

    // Account
    override suspend fun loginWithPhone(payload: PhoneLoginPayload): RepositoryResult<AppTokenPair> =
        send(HttpMethod.Post, listOf("api", "auth", "phone", "login")) { json(payload) }

    /**
     * Like loginWithPhone, this call and those down to resetPhonePassword carry no token and post
     * their payload as JSON through send.
     */
    override suspend fun sendPhoneRegistrationCode(payload: PhoneRegisterCodePayload): RepositoryResult<PhoneRegisterCodeResponse> =
        send(HttpMethod.Post, listOf("api", "auth", "phone", "register", "code")) { json(payload) }

    override suspend fun registerWithPhone(payload: PhoneRegisterPayload): RepositoryResult<AppTokenPair> =
        send(HttpMethod.Post, listOf("api", "auth", "phone", "register")) { json(payload) }

    override suspend fun loginWithWechat(payload: WechatLoginPayload): RepositoryResult<WechatLoginResponse> =
        send(HttpMethod.Post, listOf("api", "auth", "wechat", "login")) { json(payload) }

    override suspend fun sendPhoneBindingCode(payload: SendPhoneBindingCodePayload): RepositoryResult<PhoneBindingCodeResponse> =
        send(HttpMethod.Post, listOf("api", "auth", "phone-binding", "code")) { json(payload) }

    override suspend fun completePhoneBinding(payload: CompletePhoneBindingPayload): RepositoryResult<AppTokenPair> =
        send(HttpMethod.Post, listOf("api", "auth", "phone-binding")) { json(payload) }

    override suspend fun sendPhonePasswordResetCode(payload: PhonePasswordResetCodePayload): RepositoryResult<PhonePasswordResetCodeResponse> =
        send(HttpMethod.Post, listOf("api", "auth", "password-reset", "code")) { json(payload) }

    override suspend fun resetPhonePassword(payload: PhonePasswordResetPayload): RepositoryResult<Unit> =
        send(HttpMethod.Post, listOf("api", "auth", "password-reset")) { json(payload) }

    /**
     * Authenticated from here on: the caller's token is tried first and is refreshed once on
     * AUTH_TOKEN_EXPIRED.
     */
    override suspend fun changePhonePassword(accessToken: String, payload: PhonePasswordChangePayload): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "me", "password")) { json(payload) }

    /**
     * PUT replaces the bound WeChat account, and unbindWechat below sends DELETE to the same path.
     */
    override suspend fun rebindWechat(accessToken: String, payload: WechatLoginPayload): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Put, listOf("api", "me", "wechat")) { json(payload) }

    override suspend fun unbindWechat(accessToken: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Delete, listOf("api", "me", "wechat"))

    /**
     * Logout is itself authenticated, so an expired token is first refreshed and stored before the
     * logout is retried with the new token.
     */
    override suspend fun logoutAppSession(accessToken: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "auth", "logout"))

    override suspend fun requestAccountCancellation(accessToken: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "me", "cancellation"))

    override suspend fun getCurrentUser(accessToken: String): RepositoryResult<CurrentUserProfile> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me"))

    // Profile
    override suspend fun updateCurrentUser(accessToken: String, payload: UpdateCurrentUserProfilePayload): RepositoryResult<CurrentUserProfile> =
        authenticated(accessToken, HttpMethod.Put, listOf("api", "me")) { json(payload) }

    override suspend fun dismissProfileReviewNotice(accessToken: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "me", "profile-review", "dismiss"))

    /**
     * The image bytes go as the raw body through upload. The String result is whatever the
     * envelope's data field holds.
     */
    override suspend fun uploadProfileAvatar(accessToken: String, image: AppImageUploadPayload, onProgress: (Int) -> Unit): RepositoryResult<String> =
        upload(accessToken, listOf("api", "me", "avatar"), image, onProgress)

    override suspend fun bindSalesperson(accessToken: String, payload: BindSalespersonPayload): RepositoryResult<SalespersonBinding> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "me", "salesperson")) { json(payload) }

    /**
     * Returns a bare list, not a page. limit and offset are both sent, while objectType is
     * optional.
     */
    override suspend fun getFavorites(accessToken: String, limit: Int, offset: Int, objectType: String?): RepositoryResult<List<AppFavoriteSummary>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "favorites")) {
            parameter("limit", limit)
            parameter("offset", offset)
            parameter("objectType", objectType)
        }

    override suspend fun getFollows(accessToken: String, targetType: String?, limit: Int, offset: Int): RepositoryResult<OffsetPage<AppFollowSummary>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "follows")) {
            parameter("targetType", targetType)
            parameter("limit", limit)
            parameter("offset", offset)
        }

    /**
     * active picks PUT to follow or DELETE to unfollow. The payload only supplies the path
     * segments api/follows/{targetType}/{targetId}, and no body is sent.
     */
    override suspend fun setFollow(accessToken: String, payload: AppFollowPayload, active: Boolean): RepositoryResult<Unit> =
        authenticated(accessToken, if (active) HttpMethod.Put else HttpMethod.Delete, listOf("api", "follows", payload.targetType, payload.targetId))

    override suspend fun getMyPosts(accessToken: String, limit: Int, offset: Int, query: String?): RepositoryResult<OffsetPage<MyPostSummary>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "posts")) {
            parameter("limit", limit)
            parameter("offset", offset)
            parameter("query", query)
        }

    override suspend fun deleteRejectedPost(accessToken: String, postId: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Delete, listOf("api", "me", "posts", postId))

    override suspend fun uploadFeedbackImage(accessToken: String, image: AppImageUploadPayload, onProgress: (Int) -> Unit): RepositoryResult<String> =
        upload(accessToken, listOf("api", "feedback", "images"), image, onProgress)

    override suspend fun createFeedback(accessToken: String, payload: CreateFeedbackPayload): RepositoryResult<CreateFeedbackResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "feedback")) { json(payload) }

    override suspend fun getMyFeedbacks(accessToken: String, limit: Int, offset: Int): RepositoryResult<OffsetPage<MyFeedbackItem>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "feedbacks")) {
            parameter("limit", limit)
            parameter("offset", offset)
        }

    override suspend fun getMyReports(accessToken: String, limit: Int, offset: Int): RepositoryResult<OffsetPage<MyReportItem>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "reports")) {
            parameter("limit", limit)
            parameter("offset", offset)
        }

    /**
     * Cursor paging with an explicit limit that is always sent; a null cursor leaves that key out.
     */
    override suspend fun getNotifications(accessToken: String, cursor: String?, limit: Int): RepositoryResult<AppNotificationsData> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "me", "notifications")) {
            parameter("cursor", cursor)
            parameter("limit", limit)
        }

    override suspend fun markNotificationsRead(accessToken: String, payload: MarkNotificationsReadPayload): RepositoryResult<MarkNotificationsReadResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "me", "notifications", "read")) { json(payload) }

    // Find a car
    override suspend fun getListingInteractionState(accessToken: String, listingId: String): RepositoryResult<ListingInteractionState> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "listings", listingId, "interaction"))

    /**
     * Uses the same PUT/DELETE toggle as setFollow, here on a listing's favorite sub-resource.
     * setPostLike, setPostFavorite and setCommentLike below work the same way.
     */
    override suspend fun setListingFavorite(accessToken: String, listingId: String, active: Boolean): RepositoryResult<Unit> =
        authenticated(accessToken, if (active) HttpMethod.Put else HttpMethod.Delete, listOf("api", "listings", listingId, "favorite"))

    override suspend fun revealListingContact(
        accessToken: String,
        listingId: String,
        payload: RevealListingContactPayload
    ): RepositoryResult<ListingContactReveal> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "listings", listingId, "contact")) { json(payload) }

    /**
     * POST with no body, where the path alone names the listing.
     */
    override suspend fun recordListingImContact(accessToken: String, listingId: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "listings", listingId, "im-contacts"))

    /**
     * Synchronous cache read. If no JSON is stored, or the stored JSON no longer decodes, the
     * result is null rather than an exception.
     */
    override fun getCachedAppRegions(): AppRegions? =
        regionCacheStore.readJson()?.let { runCatching { XccxJson.instance.decodeFromString(AppRegions.serializer(), it) }.getOrNull() }

    /**
     * Maps the versioned fetch into three outcomes. A Failure copies the code, message, retryable
     * flag and request id. A new payload is written to the cache under its version before Updated
     * is returned. A 304 gives NotModified with the local version, or with an empty string when
     * there was none.
     */
    override suspend fun syncAppRegions(localVersion: String?): AppRegionsResult =
        when (val result = versioned(listOf("api", "regions"), localVersion, AppRegions.serializer())) {
            is RepositoryResult.Failure -> AppRegionsResult.Failure(result.code, result.message, result.retryable, result.requestId)
            is RepositoryResult.Success -> result.data?.let { data ->
                regionCacheStore.write(data.version, XccxJson.instance.encodeToString(AppRegions.serializer(), data))
                AppRegionsResult.Updated(data, result.requestId)
            } ?: AppRegionsResult.NotModified(localVersion.orEmpty(), result.requestId)
        }

    /**
     * Same as getCachedAppRegions, but over the vehicle-attribute cache.
     */
    override fun getCachedVehicleAttributes(): AppVehicleAttributes? =
        vehicleAttributeCacheStore.readJson()?.let { runCatching { XccxJson.instance.decodeFromString(AppVehicleAttributes.serializer(), it) }.getOrNull() }

    /**
     * Same flow as syncAppRegions, using the vehicle-attribute endpoint and cache store.
     */
    override suspend fun syncVehicleAttributes(localVersion: String?): AppVehicleAttributesResult =
        when (val result = versioned(listOf("api", "vehicle-attributes"), localVersion, AppVehicleAttributes.serializer())) {
            is RepositoryResult.Failure -> AppVehicleAttributesResult.Failure(result.code, result.message, result.retryable, result.requestId)
            is RepositoryResult.Success -> result.data?.let { data ->
                vehicleAttributeCacheStore.write(data.version, XccxJson.instance.encodeToString(AppVehicleAttributes.serializer(), data))
                AppVehicleAttributesResult.Updated(data, result.requestId)
            } ?: AppVehicleAttributesResult.NotModified(localVersion.orEmpty(), result.requestId)
        }

    // Success(null) when the server answers 304: the cached copy of localVersion is current.
    private suspend fun <T : Any> versioned(path: List<String>, localVersion: String?, serializer: KSerializer<T>): RepositoryResult<T?> =
        guarded {
            // Public GET. A null localVersion sends no version parameter. The call uses request
            // directly so the status can be checked before toResult runs.
            val response = request(HttpMethod.Get, path, null) { parameter("version", localVersion) }
            // This check comes before toResult because toResult treats any non-2xx status, 304
            // included, as a failure. The request id comes from the header, since a 304 has no
            // envelope.
            if (response.status == HttpStatusCode.NotModified) RepositoryResult.Success(null, response.headers[requestIdHeader].orEmpty())
            else response.toResult(serializer)
        }

    // Community

    // Blank cursor and token mean the first page and a guest; with a token, isLiked is the viewer's.
    override suspend fun getComments(
        postId: String,
        cursor: String,
        limit: Int?,
        accessToken: String,
        sort: String
    ): RepositoryResult<CursorPage<PublicComment>> {
        // As in getAgreements, one path and query serve both branches.
        val path = listOf("api", "posts", postId, "comments")
        val query: HttpRequestBuilder.() -> Unit = {
            parameter("cursor", cursor.ifBlank { null })
            parameter("limit", limit)
            parameter("sort", sort)
        }
        // In this overload a blank token, not a null one, marks a guest.
        return if (accessToken.isBlank()) send(HttpMethod.Get, path, query) else authenticated(accessToken, HttpMethod.Get, path, query)
    }

    override suspend fun getCommentReplies(
        commentId: String,
        cursor: String?,
        limit: Int,
        accessToken: String?
    ): RepositoryResult<CursorPage<PublicComment>> {
        val path = listOf("api", "comments", commentId, "replies")
        val query: HttpRequestBuilder.() -> Unit = {
            parameter("cursor", cursor)
            parameter("limit", limit)
        }
        // Here only null marks a guest. A blank token goes through authenticated and is sent as
        // the header "Bearer " followed by nothing.
        return if (accessToken == null) send(HttpMethod.Get, path, query) else authenticated(accessToken, HttpMethod.Get, path, query)
    }

    override suspend fun getPostInteractionState(accessToken: String, postId: String): RepositoryResult<PostInteractionState> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "posts", postId, "interaction"))

    override suspend fun createPostComment(
        accessToken: String,
        postId: String,
        payload: CreatePostCommentPayload
    ): RepositoryResult<PostCommentWriteResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "posts", postId, "comments")) { json(payload) }

    override suspend fun setPostLike(accessToken: String, postId: String, active: Boolean): RepositoryResult<Unit> =
        authenticated(accessToken, if (active) HttpMethod.Put else HttpMethod.Delete, listOf("api", "posts", postId, "like"))

    override suspend fun setPostFavorite(accessToken: String, postId: String, active: Boolean): RepositoryResult<Unit> =
        authenticated(accessToken, if (active) HttpMethod.Put else HttpMethod.Delete, listOf("api", "posts", postId, "favorite"))

    override suspend fun setCommentLike(accessToken: String, commentId: String, active: Boolean): RepositoryResult<Unit> =
        authenticated(accessToken, if (active) HttpMethod.Put else HttpMethod.Delete, listOf("api", "comments", commentId, "like"))

    override suspend fun createReport(accessToken: String, payload: CreateReportPayload): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "reports")) { json(payload) }

    override suspend fun uploadPostImage(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = upload(accessToken, listOf("api", "uploads", "post-images"), image, onProgress)

    override suspend fun publishPost(accessToken: String, payload: PostWritePayload): RepositoryResult<PostWriteResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "posts")) { json(payload) }

    /**
     * Uses the same payload type as publishPost but posts it to the drafts path.
     */
    override suspend fun savePostDraft(accessToken: String, payload: PostWritePayload): RepositoryResult<PostWriteResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "posts", "drafts")) { json(payload) }

    // Messages
    override suspend fun getTencentImSession(accessToken: String): RepositoryResult<TencentImSession> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "im", "session"))

    // Merchant onboarding and membership

    override suspend fun getCurrentMerchantStatus(accessToken: String): RepositoryResult<CurrentMerchantStatus> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "status"))

    override suspend fun getMerchantGrowth(accessToken: String): RepositoryResult<MerchantGrowthSummary> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "growth"))

    override suspend fun getMerchantPointsLedger(
        accessToken: String,
        cursor: String?,
        limit: Int
    ): RepositoryResult<CursorPage<PointsLedgerEntry>> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "points-ledger")) {
            parameter("cursor", cursor)
            parameter("limit", limit)
        }

    override suspend fun getMerchantMembership(accessToken: String): RepositoryResult<MerchantMembershipSummary> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "membership"))

    override suspend fun uploadMerchantApplicationImage(
        accessToken: String,
        image: AppImageUploadPayload,
        scene: String,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = authenticated(accessToken, HttpMethod.Post, listOf("api", "merchant", "application-images")) {
        // Built inline rather than through upload because it needs the extra scene parameter. The
        // body and progress listener are set exactly as upload sets them.
        parameter("scene", scene)
        setBody(ByteArrayContent(image.bytes, ContentType.parse(image.contentType)))
        onUpload(UploadAppImageProgressListener(onProgress))
    }

    override suspend fun completeMerchantOnboarding(
        accessToken: String,
        payload: MerchantOnboardingPayload
    ): RepositoryResult<MerchantOnboardingResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "merchant", "onboarding")) { json(payload) }

    // Publish a listing
    override suspend fun recognizeVehicleLicense(accessToken: String, payload: VehicleLicenseRecognitionPayload): RepositoryResult<VehicleRecognitionResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "merchant", "vehicle-license", "recognition")) { json(payload) }

    /**
     * The VIN is sent as a query parameter, not as a path segment.
     */
    override suspend fun findOnSaleVinOccupation(accessToken: String, vin: String): RepositoryResult<OnSaleVinOccupation> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "vin-occupation")) { parameter("vin", vin) }

    /**
     * Vehicle images, attachments and inspection reports all use upload and differ only by path.
     */
    override suspend fun uploadVehicleImage(accessToken: String, image: AppImageUploadPayload, onProgress: (Int) -> Unit): RepositoryResult<String> =
        upload(accessToken, listOf("api", "uploads", "vehicle-images"), image, onProgress)

    override suspend fun uploadVehicleAttachment(accessToken: String, image: AppImageUploadPayload, onProgress: (Int) -> Unit): RepositoryResult<String> =
        upload(accessToken, listOf("api", "uploads", "vehicle-attachments"), image, onProgress)

    override suspend fun uploadVehicleInspectionReport(accessToken: String, image: AppImageUploadPayload, onProgress: (Int) -> Unit): RepositoryResult<String> =
        upload(accessToken, listOf("api", "uploads", "vehicle-reports"), image, onProgress)

    override suspend fun createMerchantListingDraft(accessToken: String, payload: CreateMerchantListingPayload): RepositoryResult<MerchantListingWriteResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "merchant", "listings", "drafts")) { json(payload) }

    /**
     * No body is posted; the listing id in the path is the whole request.
     */
    override suspend fun publishMerchantListing(accessToken: String, listingId: String): RepositoryResult<MerchantListingWriteResult> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "merchant", "listings", listingId, "publish"))

    // Manage listings
    override suspend fun getMerchantListings(
        accessToken: String,
        query: String?,
        offset: Int,
        limit: Int,
        status: String?
    ): RepositoryResult<MerchantListingsData> = authenticated(accessToken, HttpMethod.Get, merchantListingPath()) {
        // offset and limit are always sent, while query and status are sent only when non-null.
        parameter("query", query)
        parameter("offset", offset)
        parameter("limit", limit)
        parameter("status", status)
    }

    override suspend fun deleteRejectedMerchantListing(accessToken: String, listingId: String): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Delete, merchantListingPath(listingId))

    override suspend fun getMerchantListingDetail(accessToken: String, listingId: String): RepositoryResult<MerchantListingDetail> =
        authenticated(accessToken, HttpMethod.Get, merchantListingPath(listingId))

    override suspend fun getMerchantVehicleParameters(accessToken: String, listingId: String): RepositoryResult<MerchantVehicleParameters> =
        authenticated(accessToken, HttpMethod.Get, merchantListingPath(listingId, "parameters"))

    override suspend fun updateMerchantListingPrice(
        accessToken: String,
        listingId: String,
        payload: MerchantListingPricePayload
    ): RepositoryResult<MerchantListingWriteResult> =
        authenticated(accessToken, HttpMethod.Put, merchantListingPath(listingId, "price")) { json(payload) }

    override suspend fun delistMerchantListing(
        accessToken: String,
        listingId: String,
        payload: MerchantListingDelistPayload
    ): RepositoryResult<MerchantListingWriteResult> =
        authenticated(accessToken, HttpMethod.Post, merchantListingPath(listingId, "delist")) { json(payload) }

    /**
     * The caller passes only a channel, which is wrapped in CreateShareMaterialPayload to form the
     * JSON body.
     */
    override suspend fun createShareMaterial(accessToken: String, listingId: String, channel: ShareChannel): RepositoryResult<ShareMaterial> =
        authenticated(accessToken, HttpMethod.Post, merchantListingPath(listingId, "share-material")) { json(CreateShareMaterialPayload(channel)) }

    override suspend fun getMerchantListingCosts(accessToken: String, listingId: String): RepositoryResult<MerchantListingCostDetails> =
        authenticated(accessToken, HttpMethod.Get, merchantListingPath(listingId, "costs"))

    override suspend fun createMerchantListingCost(
        accessToken: String,
        listingId: String,
        payload: SaveMerchantListingCostPayload
    ): RepositoryResult<MerchantListingCostRecord> =
        authenticated(accessToken, HttpMethod.Post, merchantListingPath(listingId, "costs")) { json(payload) }

    /**
     * costId becomes its decimal text in the path, so 17 gives
     * api/merchant/listings/{listingId}/costs/17.
     */
    override suspend fun updateMerchantListingCost(
        accessToken: String,
        listingId: String,
        costId: Long,
        payload: SaveMerchantListingCostPayload
    ): RepositoryResult<MerchantListingCostRecord> =
        authenticated(accessToken, HttpMethod.Put, merchantListingPath(listingId, "costs", costId.toString())) { json(payload) }

    override suspend fun deleteMerchantListingCost(accessToken: String, listingId: String, costId: Long): RepositoryResult<Unit> =
        authenticated(accessToken, HttpMethod.Delete, merchantListingPath(listingId, "costs", costId.toString()))

    /**
     * Puts api/merchant/listings in front of any further segments. With no arguments it gives the
     * collection path, and ("L1", "costs") gives api/merchant/listings/L1/costs.
     */
    private fun merchantListingPath(vararg rest: String) = listOf("api", "merchant", "listings") + rest

    // Merchant tools

    override suspend fun getMerchantStatsOverview(
        accessToken: String,
        range: String,
        startDate: String?,
        endDate: String?
    ): RepositoryResult<MerchantStatsOverview> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "stats", "overview")) { statsRange(range, startDate, endDate) }

    override suspend fun getMerchantListingStats(
        accessToken: String,
        range: String,
        limit: Int,
        startDate: String?,
        endDate: String?
    ): RepositoryResult<MerchantListingStatsData> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "stats", "listings")) {
            statsRange(range, startDate, endDate)
            parameter("limit", limit)
        }

    override suspend fun getMerchantCostStatistics(
        accessToken: String,
        range: String,
        startDate: String?,
        endDate: String?
    ): RepositoryResult<MerchantCostStatistics> =
        authenticated(accessToken, HttpMethod.Get, listOf("api", "merchant", "cost-statistics")) { statsRange(range, startDate, endDate) }

    override suspend fun lookupVehicleVin(accessToken: String, payload: VehicleVinLookupPayload): RepositoryResult<VehicleVinData> =
        authenticated(accessToken, HttpMethod.Post, listOf("api", "vehicles", "vin-lookup")) { json(payload) }

    /**
     * A public call with no token, although it sits among the merchant tools. query and status are
     * always sent.
     */
    override suspend fun findSimilarListings(
        query: String,
        status: String,
        cursor: String?,
        limit: Int
    ): RepositoryResult<SimilarListingSearchResult> = get("api", "similar-listings") {
        parameter("query", query)
        parameter("status", status)
        parameter("cursor", cursor)
        parameter("limit", limit)
    }

    /**
     * Shared by the three stats calls. range is always sent, and startDate and endDate only when
     * non-null, so a range with no dates sends just range.
     */
    private fun HttpRequestBuilder.statsRange(range: String, startDate: String?, endDate: String?) {
        parameter("range", range)
        parameter("startDate", startDate)
        parameter("endDate", endDate)
    }

    /**
     * Closes whichever client was passed in, whether the default one or an injected one. Calls
     * made afterwards on this repository fail.
     */
    override fun close() {
        client.close()
    }

    /**
     * Public GET shorthand: the vararg segments become the path list, and T is fixed at the call
     * site.
     */
    private suspend inline fun <reified T> get(
        vararg path: String,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): RepositoryResult<T> = send(HttpMethod.Get, path.toList(), block)

    /**
     * Inline with a reified T so that serializer<T>() is looked up from the caller's declared
     * result type. No token is sent and there is no refresh retry.
     */
    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: List<String>,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): RepositoryResult<T> {
        val serializer = serializer<T>()
        return guarded { request(method, path, null, block).toResult(serializer) }
    }

    /**
     * requestAuthenticatedNoContentInitial/Retry make the two attempts: the caller's token first,
     * then, only after an AUTH_TOKEN_EXPIRED answer and a successful refresh, the refreshed one.
     */
    private suspend inline fun <reified T> authenticated(
        accessToken: String,
        method: HttpMethod,
        path: List<String>,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): RepositoryResult<T> {
        // The serializer is resolved once and reused for both attempts.
        val serializer = serializer<T>()
        return guarded {
            // The closure captures method, path and block, so the retry rebuilds the same request
            // with only the token changed. block runs again, which sets an upload's body and
            // progress listener afresh.
            val call: suspend (String) -> HttpResponse = { token -> request(method, path, token, block) }
            val first = requestAuthenticatedNoContentInitial(call, accessToken).toResult(serializer)
            // A success, or a failure with any other code, is returned unchanged.
            if ((first as? RepositoryResult.Failure)?.code != accessTokenExpiredCode) return@guarded first
            // A refresh failure, including the no-session case, replaces the first answer. A retry
            // that expires again is also returned, with no third attempt.
            when (val refreshed = refreshAccessToken(accessToken)) {
                is RepositoryResult.Failure -> refreshed
                is RepositoryResult.Success -> requestAuthenticatedNoContentRetry(call, refreshed).toResult(serializer)
            }
        }
    }

    /**
     * Upload bodies go as raw bytes; BodyProgress reports the bytes sent as a percentage.
     */
    private suspend inline fun <reified T> upload(
        accessToken: String,
        path: List<String>,
        image: AppImageUploadPayload,
        noinline onProgress: (Int) -> Unit,
    ): RepositoryResult<T> = authenticated(accessToken, HttpMethod.Post, path) {
        // ContentType.parse throws on a malformed content type string. Because that happens inside
        // the request builder, guarded reports it as NETWORK_ERROR.
        setBody(ByteArrayContent(image.bytes, ContentType.parse(image.contentType)))
        onUpload(UploadAppImageProgressListener(onProgress))
    }

    /**
     * Starts from baseUrl and appends each path element as a segment, so a baseUrl with its own
     * path keeps it. The Authorization header is set before block runs, so block can add further
     * headers and parameters.
     */
    private suspend fun request(
        method: HttpMethod,
        path: List<String>,
        accessToken: String?,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = client.request(baseUrl) {
        this.method = method
        url { appendPathSegments(path) }
        accessToken?.let { header(HttpHeaders.Authorization, it.asBearerToken()) }
        block()
    }

    // Calls that expired together refresh once: later ones find the stored token already replaced.
    private suspend fun refreshAccessToken(expiredToken: String): RepositoryResult<String> = refreshLock.withLock {
        // With no stored session there is nothing to refresh with. The result then carries the
        // expired code and a user-facing message.
        val session = sessionStore.read()
            ?: return@withLock RepositoryResult.Failure(accessTokenExpiredCode, "登录已过期，请重新登录")
        // A stored token that differs from the expired one was renewed by an earlier call. It is
        // returned without a request, which is why the request id is empty.
        if (session.accessToken != expiredToken) return@withLock RepositoryResult.Success(session.accessToken, "")
        // Uses the stored refresh token and device id, not anything from the caller.
        when (val refreshed = refreshAppToken(session.refreshToken, sessionStore.deviceId)) {
            is RepositoryResult.Failure -> refreshed
            is RepositoryResult.Success -> {
                // The new session is saved while the lock is still held, so a call waiting on
                // refreshLock reads the new token at the comparison above. On failure the stored
                // session is left unchanged.
                sessionStore.save(StoredAppSession.from(refreshed.data, session.accountSnapshot))
                RepositoryResult.Success(refreshed.data.accessToken, refreshed.requestId)
            }
        }
    }

    // Only thrown exceptions land here: network trouble, timeouts, a closed client.
    private suspend fun <T> guarded(exchange: suspend () -> RepositoryResult<T>): RepositoryResult<T> =
        try {
            exchange()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logs the exception's toString before the error is reduced to a generic message.
            logAppNetwork("request failed: $e")
            RepositoryResult.Failure("NETWORK_ERROR", "网络连接失败，请检查网络后重试", retryable = true)
        }

    private suspend fun <T> HttpResponse.toResult(serializer: KSerializer<T>): RepositoryResult<T> {
        // The body is read in full first, so the log and both decode paths work from the same
        // text.
        val text = bodyAsText()
        logAppNetwork(
            "${request.method.value} ${request.url} -> ${status.value} params=${toNetworkRequestParametersJson()} " +
                "headers=${headers.toNetworkJson()} body=${text.toNetworkJson()}",
        )
        val requestId = headers[requestIdHeader]
        // This check comes before isSuccess because 204 is a 2xx status with no envelope to
        // decode. The value is Unit, whatever T the caller asked for.
        if (status == HttpStatusCode.NoContent) {
            @Suppress("UNCHECKED_CAST")
            return RepositoryResult.Success(Unit as T, requestId.orEmpty())
        }
        if (status.isSuccess()) {
            // A 2xx body must decode as ApiSuccess wrapping T. Otherwise the result is
            // INVALID_RESPONSE with the header's request id.
            val envelope = runCatching { XccxJson.instance.decodeFromString(ApiSuccess.serializer(serializer), text) }.getOrNull()
                ?: return RepositoryResult.Failure("INVALID_RESPONSE", "服务返回的数据无法识别", requestId = requestId)
            // Here the request id comes from the envelope, not from the header.
            return RepositoryResult.Success(envelope.data, envelope.requestId)
        }
        // A non-2xx answer is read as an ApiFailure, so the server's code, message and retryable
        // flag reach the caller. An unreadable body falls back to HTTP_<status>, which is
        // retryable only from 500 up: 503 gives a retryable HTTP_503, while 404 gives a
        // non-retryable HTTP_404.
        val failure = runCatching { XccxJson.instance.decodeFromString(ApiFailure.serializer(), text) }.getOrNull()
            ?: return RepositoryResult.Failure("HTTP_${status.value}", "服务暂时不可用，请稍后重试", status.value >= 500, requestId)
        return RepositoryResult.Failure(failure.error.code, failure.error.message, failure.error.retryable, failure.requestId)
    }

    /**
     * Sets the JSON content type before setBody so that ContentNegotiation encodes the body with
     * the shared Json settings. B is reified so the body's type reaches the serializer lookup.
     */
    private inline fun <reified B> HttpRequestBuilder.json(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}
