/*
 * Stands in for the app's backend (defaultApiBaseUrl() is a placeholder host that can't be reached
 * here). Data lives in memory, seeded from stubs/server/seed.json; every answer is computed from that
 * data and the request, and writes are seen by later reads. Needs only kotlinx-serialization, and the
 * IM stand-in's ImStore to sign IM sessions and import IM accounts.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=com.syteno.xinchengchexuan.stubserver.StubServerKt
 *        -Dxccx.stub.port=20520   (port 0 = any free port; tests use StubServer.load().start(0))
 * Binds 127.0.0.1 only. Seed file: -Dxccx.stub.seed=<path> (default stubs/server/seed.json).
 *
 * Envelope: 2xx {"requestId","data"}; otherwise {"requestId","error":{"code","message","retryable"}};
 * 204 and 304 have no body. Every answer carries X-Request-Id. Auth: "Authorization: Bearer <token>";
 * an expired access token gets 401 AUTH_TOKEN_EXPIRED. Cursors are opaque.
 *
 *  GET  /api/app/update?platform&versionName&versionCode   checkForUpdate
 *  GET  /api/regions?version                               (304 when version is current)
 *  GET  /api/vehicle-attributes?version                    (304 when version is current)
 *  GET  /api/listings?cursor&cityCode&<ListingSearchFilters fields>&attribute.<group>=v&field.<k>=v
 *  GET  /api/listings/featured?cityCode&cursor
 *  GET  /api/listings/filters
 *  GET  /api/listings/{id}?source                          counts one detail view of the listing today
 *  GET  /api/listings/{id}/parameters
 *  GET  /api/users/{id}?cursor                             profile + posts page
 *  GET  /api/merchants/{id}?cursor                         profile + listings page
 *  GET  /api/merchants/{id}/posts?cursor
 *  GET  /api/posts?cursor&type                           type = postType; none for all
 *  GET  /api/posts/search?query&cursor
 *  GET  /api/posts/{id}                                    counts one view
 *  GET  /api/posts/{id}/comments?cursor&limit&sort=latest|hot
 *  GET  /api/agreements?privacyPolicyVersion&userAgreementVersion   token optional; records acceptance
 *  GET  /api/membership/price
 *  POST /api/auth/phone/login   {phoneNumber,password,platform,deviceId,agreementsAccepted} -> token pair
 *  POST /api/auth/refresh       {refreshToken,deviceId} -> new token pair (the old refresh token dies)
 *  A login on another device replaces the user's earlier sessions: their tokens get 401 AUTH_SESSION_REPLACED.
 *  POST /api/auth/phone/register/code  {phoneNumber} -> {challengeId,expiresAt}   SMS code goes to the log
 *  POST /api/auth/phone/register       {challengeId,phoneNumber,verificationCode,password,platform,deviceId,agreementsAccepted}
 *  POST /api/auth/wechat/login         {authorizationCode,platform,deviceId,agreementsAccepted}
 *                                      -> {requiresPhoneBinding, challengeId?, challengeExpiresAt?, tokenPair?}
 *  POST /api/auth/phone-binding/code   {challengeId,phoneNumber} -> {requiresPassword}   SMS code goes to the log
 *  POST /api/auth/phone-binding        {challengeId,phoneNumber,verificationCode,password,platform,deviceId} -> token pair
 *  POST /api/auth/password-reset/code  {phoneNumber} -> {challengeId,expiresAt}   SMS code goes to the log
 *  POST /api/auth/password-reset       {challengeId,phoneNumber,verificationCode,newPassword} -> 204
 *  POST /api/auth/logout               (token) -> 204, ends this device's session
 *  GET  /api/me                        (token) CurrentUserProfile
 *  POST /api/me/password               (token) {currentPassword,newPassword} -> 204
 *  PUT  /api/me/wechat                 (token) {authorizationCode,...} -> 204 (rebind)
 *  DELETE /api/me/wechat               (token) -> 204 (unbind)
 *  POST /api/me/cancellation           (token) -> 204, account closed and signed out everywhere
 *  GET  /initial-agreements/{slug}                         HTML page
 *  GET  /api/im/session                                   IM session of the signed-in user (Tencent IM stand-in)
 *  GET  /api/posts/{id}/interaction                        isLiked, isFavorite, isFollowingAuthor
 *  PUT|DELETE /api/posts/{id}/like, /api/posts/{id}/favorite, /api/comments/{id}/like   204
 *  POST /api/posts/{id}/comments {content,parentId}        -> {commentId,status}
 *  GET  /api/comments/{id}/replies?cursor&limit            oldest first
 *  POST /api/reports {objectType,objectId,reasonCode,description}   204
 *  POST /api/uploads/post-images  (raw image bytes)        -> URL of the stored copy, served at GET /uploads/{name}
 *  POST /api/posts {PostWritePayload}                      publish, or update the author's own post when postId is set
 *  POST /api/posts/drafts {PostWritePayload}               the same, kept as a draft only its author sees
 *  GET  /downloads/{file}                                  a release's package (a placeholder body)
 *  GET  /api/listings/{id}/interaction                     auth; {isFavorite}
 *  PUT|DELETE /api/listings/{id}/favorite                  auth; 204
 *  POST /api/listings/{id}/contact  {channel,idempotencyKey}  auth; ListingContactReveal
 *  POST /api/listings/{id}/im-contacts                     auth; records one in-app consultation; 204
 *  PUT|DELETE /api/follows/{targetType}/{targetId}         204
 *  GET  /media/{name}                                      placeholder PNG for an image id (image URLs point here)
 *
 * Manage listings (the signed-in merchant's own listings; status=reviewing lists those awaiting
 * review or rejected, no status the approved ones):
 *  GET    /api/merchant/listings?query&offset&limit&status
 *  GET    /api/merchant/listings/{id}                      DELETE: only a rejected one
 *  GET    /api/merchant/listings/{id}/parameters
 *  PUT    /api/merchant/listings/{id}/price         {priceWan}
 *  POST   /api/merchant/listings/{id}/delist        {reason, amountWan}  "已售出" needs the deal amount
 *  POST   /api/merchant/listings/{id}/share-material {channel}
 *  GET    /api/merchant/listings/{id}/costs         POST {expensePurpose, amountYuan}
 *  PUT    /api/merchant/listings/{id}/costs/{costId} {expensePurpose, amountYuan}; DELETE
 *  GET  /api/merchant/status                              capabilities, tools and application records
 *  GET  /api/merchant/growth                              points, VIP level and the level table
 *  GET  /api/merchant/points-ledger?cursor&limit
 *  GET  /api/merchant/membership                          trial and membership dates
 *  POST /api/merchant/application-images?scene            raw image bytes -> URL of the stored image
 *  GET  /uploads/{id}                                     an uploaded image
 *  POST /api/merchant/onboarding {storeName,intro,storefrontPhotoUrl,businessLicenseUrl} -> under review
 *  GET  /api/merchant/stats/overview?range&startDate&endDate       business KPIs of the signed-in merchant
 *  GET  /api/merchant/stats/listings?range&limit&startDate&endDate  its listings ranked by detail views
 *  GET  /api/merchant/cost-statistics?range&startDate&endDate       costs and profit of vehicles acquired in range
 *       range: today | week (7 days) | month (30 days) | custom (startDate..endDate, yyyy-MM-dd)
 *  POST /api/vehicles/vin-lookup {vin}                     needs the acquisition tool
 *  GET  /api/similar-listings?query&status=sold|on_sale&cursor&limit
 *  POST /api/merchant/vehicle-license/recognition {imageBase64,side}   auth; the licence is told by the
 *       photo's average colour against seed "vehicleLicenses"; the VIN decodes from seed "vinData"
 *  GET  /api/merchant/vin-occupation?vin                   auth; {occupied,listingId?,title?}: id and title
 *       only for the merchant's own listing, another shop's is not named
 *  POST /api/uploads/vehicle-images|vehicle-attachments|vehicle-reports  (raw image bytes) -> URL
 *  POST /api/merchant/listings/drafts {CreateMerchantListingPayload}  -> {listingId,status,reviewStatus};
 *       editingListingId rewrites that own listing
 *  POST /api/merchant/listings/{id}/publish                 the draft goes to review
 */
package com.syteno.xinchengchexuan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tencent.imsdk.v2.ImStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("xccx.stub.port", "20520").toInt()
    val server = StubServer.load().start(port)
    println("XCCX stub backend listening on ${server.baseUrl}")
}

class ApiException(val status: Int, val code: String, override val message: String) : RuntimeException(message)

private class Html(val text: String)
private class Package(val text: String)
private class Bytes(val contentType: String, val data: ByteArray)
private object NotModified

private class Token(val userId: String, val deviceId: String, val expiresAt: Instant, val refresh: Boolean)

// An SMS verification in progress; a WeChat sign-in waiting for a phone also carries its openid.
private data class Challenge(val purpose: String, val phone: String? = null, val code: String? = null, val expiresAt: Instant? = null, val openId: String? = null)

private class Call(val exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, List<String>> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter(String::isNotEmpty)
        .map { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
        .groupBy({ it.first }, { it.second })
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { throw ApiException(400, "VALIDATION_FAILED", "请求内容格式错误") }
    }
    /**
     * Only a header that begins with the exact text "Bearer " yields a token. HTTP treats auth
     * scheme names as case-insensitive, but here "bearer <token>" counts as no token, and so does
     * a value with no space after the scheme. Wherever `requireUser` runs, that gives
     * `AUTH_REQUIRED`, and `viewerId` gives null.
     */
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    // Links are built from the Host the client used, so they work whatever port the server got.
    val baseUrl: String = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}")

    fun q(name: String): String? = query[name]?.firstOrNull()?.takeIf(String::isNotBlank)

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

class StubServer(seed: JsonObject, var clock: Clock = Clock.systemUTC()) {
    private val regions = seed.getValue("regions").jsonObject
    private val vehicleAttributes = seed.getValue("vehicleAttributes").jsonObject
    private val filters = seed.getValue("filters").jsonObject
    private val settings = seed
    private val merchants = seed.list("merchants")
    private val users = seed.list("users")
    private val follows = seed.list("follows")
    private val listings = seed.list("listings")
    private val posts = seed.list("posts")
    private val comments = seed.list("comments")
    private val agreements = seed.list("agreements")
    private val releases = seed.list("appReleases")
    // A seeded cost may be dated in days before today, so the cost statistics find it whatever day it runs.
    private val listingCosts = seed["listingCosts"]?.jsonArray?.map { it.jsonObject }.orEmpty().map { cost ->
        val at = cost["daysAgo"]?.let { format(clock.instant().minus(Duration.ofDays(cost.long("daysAgo")))) }
        if (at == null) cost else cost.without("daysAgo").with("occurredAt" to at, "updatedAt" to at)
    }.toMutableList()
    private val tokens = HashMap<String, Token>()
    private val uploads = HashMap<String, Bytes>()
    private val replacedTokens = HashSet<String>()
    private val challenges = HashMap<String, Challenge>()

    /** The SMS texts the backend sent, newest last: (phone, code). Also printed to the log. */
    val sentSms = mutableListOf<Pair<String, String>>()
    private var server: HttpServer? = null

    val port: Int get() = checkNotNull(server) { "not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    // Most specific patterns first: "featured" and "search" must win over "{}".
    private val routes: List<Pair<String, (Call) -> Any>> = listOf(
        "GET /api/app/update" to ::checkForUpdate,
        "GET /api/regions" to { c -> versioned(c, regions, "regions") },
        "GET /api/vehicle-attributes" to { c -> versioned(c, vehicleAttributes, "items") },
        "GET /api/listings" to { c -> page(c, onSale().filter { matches(it, c) }.map(::listingSummary), 10) },
        "GET /api/listings/featured" to { c ->
            page(c, onSale().filter { it.bool("featured") && c.q("cityCode").let { city -> city == null || city == it.str("cityCode") } }.map(::listingSummary), 10)
        },
        "GET /api/listings/filters" to { _ -> JsonObject(filters + ("serverTime" to JsonPrimitive(now()))) },
        "GET /api/listings/{}" to { c -> listingDetail(listing(c.params[0]).also { recordListingEvent(it, "detailViews") }) },
        "GET /api/listings/{}/parameters" to { c ->
            val parameters = listing(c.params[0])["parameters"] as? JsonObject
            obj("hasParameters" to (parameters != null), "groups" to (parameters ?: JsonObject(emptyMap())), "disclaimer" to settings.str("parameterDisclaimer"))
        },
        "GET /api/users/{}" to ::userProfile,
        "GET /api/merchants/{}" to ::merchantProfile,
        "GET /api/merchants/{}/posts" to { c -> page(c, postsBy("merchant", merchant(c.params[0]).str("merchantId")), 10) },
        "GET /api/posts" to { c -> page(c, published().filter { c.q("type").let { type -> type == null || type == it.str("postType") } }.map(::publicPost), 10) },
        "GET /api/posts/search" to { c ->
            val query = c.q("query") ?: throw ApiException(400, "VALIDATION_FAILED", "请输入搜索关键词")
            page(c, published().filter { query.lowercase() in (it.str("title") + " " + it.str("content")).lowercase() }.map(::publicPost), 10)
        },
        "GET /api/posts/{}" to { c ->
            val index = postIndex(c.params[0])
            posts[index] = posts[index].with("viewCount" to posts[index].long("viewCount") + 1)
            publicPost(posts[index])
        },
        "GET /api/posts/{}/comments" to ::postComments,
        "GET /api/agreements" to ::currentAgreements,
        "GET /api/membership/price" to { _ ->
            val price = settings.getValue("membershipPrice").jsonObject
            JsonObject(price + ("priceText" to JsonPrimitive(BigDecimal(price.long("priceCent")).movePointLeft(2).setScale(2).toPlainString())))
        },
        "POST /api/auth/phone/login" to ::login,
        "POST /api/auth/refresh" to ::refresh,
        "GET /initial-agreements/{}" to { c -> agreementPage(c.params[0]) },

        // App shell
        "GET /downloads/{}" to { c -> releasePackage(c.params[0]) },

        // Account
        "POST /api/auth/phone/register/code" to { c -> sendSmsChallenge(c, "register") },
        "POST /api/auth/phone/register" to ::register,
        "POST /api/auth/wechat/login" to ::wechatLogin,
        "POST /api/auth/phone-binding/code" to ::sendBindingCode,
        "POST /api/auth/phone-binding" to ::completeBinding,
        "POST /api/auth/password-reset/code" to { c -> sendSmsChallenge(c, "reset") },
        "POST /api/auth/password-reset" to ::resetPassword,
        "POST /api/auth/logout" to { c ->
            val token = tokens.getValue(c.bearer.also { requireUser(c) }!!)
            tokens.entries.removeAll { it.value.userId == token.userId && it.value.deviceId == token.deviceId }
            Unit
        },
        "POST /api/me/password" to ::changePassword,
        "PUT /api/me/wechat" to { c ->
            val userId = requireUser(c)
            val openId = wechatOpenId(c)
            if (users.any { it.str("wechatOpenId") == openId && it.str("userId") != userId }) throw ApiException(409, "WECHAT_ALREADY_BOUND", "该微信已绑定其他账号")
            updateUser(userId, "wechatOpenId" to openId, "wechatNickname" to wechatNickname(openId))
        },
        "DELETE /api/me/wechat" to { c ->
            val userId = requireUser(c)
            if (user(userId).str("wechatOpenId") == null) throw ApiException(400, "WECHAT_NOT_BOUND", "当前账号未绑定微信")
            updateUser(userId, "wechatOpenId" to null, "wechatNickname" to null)
        },
        "POST /api/me/cancellation" to { c ->
            val userId = requireUser(c)
            updateUser(userId, "accountStatus" to "cancelled", "wechatOpenId" to null)
            tokens.entries.removeAll { it.value.userId == userId }
            Unit
        },

        // Profile
        "GET /api/me" to { c -> currentUser(requireUser(c)) },
        "PUT /api/me" to ::updateCurrentUser,
        "POST /api/me/profile-review/dismiss" to { c ->
            val index = users.indexOfFirst { it.str("userId") == requireUser(c) }
            users[index] = users[index].with("profileReviewStatus" to "none", "profileReviewReason" to null)
            Unit
        },
        "POST /api/me/avatar" to { c -> storeUpload(c, "avatar") },
        "POST /api/feedback/images" to { c -> storeUpload(c, "feedback") },
        "GET /uploads/{}" to { c -> uploads[c.params[0]] ?: throw ApiException(404, "NOT_FOUND", "文件不存在") },
        "POST /api/me/salesperson" to ::bindSalesperson,
        "GET /api/me/favorites" to ::myFavorites,
        "PUT /api/posts/{}/favorite" to { c -> setPostFavorite(c, true) },
        "DELETE /api/posts/{}/favorite" to { c -> setPostFavorite(c, false) },
        "GET /api/me/follows" to ::myFollows,
        "PUT /api/follows/{}/{}" to { c -> setFollow(c, true) },
        "DELETE /api/follows/{}/{}" to { c -> setFollow(c, false) },
        "GET /api/me/posts" to ::myPosts,
        "DELETE /api/me/posts/{}" to ::deleteRejectedPost,
        "POST /api/feedback" to ::createFeedback,
        "GET /api/me/feedbacks" to { c -> val me = requireUser(c); offsetPage(c, feedbacks.filter { it.str("userId") == me }.sortedByDescending { it.str("createdAt") }.map { it.without("userId") }) },
        "GET /api/me/reports" to { c -> val me = requireUser(c); offsetPage(c, reports.filter { it.str("userId") == me }.sortedByDescending { it.str("createdAt") }.map { it.without("userId") }) },
        "GET /api/me/notifications" to { c ->
            val me = requireUser(c)
            obj("page" to page(c, notifications.filter { it.str("userId") == me }.sortedByDescending { it.str("createdAt") }.map { it.without("userId") }, 50))
        },
        "POST /api/me/notifications/read" to ::markNotificationsRead,

        // Find a car
        "GET /api/listings/{}/interaction" to { c ->
            val userId = requireUser(c)
            val listingId = listing(c.params[0]).str("listingId")
            obj("isFavorite" to favorites.any { it.str("userId") == userId && it.str("objectType") == "listing" && it.str("objectId") == listingId })
        },
        "PUT /api/listings/{}/favorite" to { c -> setListingFavorite(c, true) },
        "DELETE /api/listings/{}/favorite" to { c -> setListingFavorite(c, false) },
        "POST /api/listings/{}/contact" to ::revealContact,
        "POST /api/listings/{}/im-contacts" to { c ->
            requireUser(c)
            recordListingEvent(listing(c.params[0]), "imContacts")
        },

        // Community
        "GET /api/posts/{}/interaction" to ::postInteraction,
        "PUT /api/posts/{}/like" to { c -> markPost(c, "likedBy", "likeCount", true) },
        "DELETE /api/posts/{}/like" to { c -> markPost(c, "likedBy", "likeCount", false) },
        "POST /api/posts/{}/comments" to ::createComment,
        "GET /api/comments/{}/replies" to { c ->
            val id = comment(c.params[0]).str("commentId")
            page(c, comments.filter { it.str("parentId") == id }.sortedBy { it.str("publishedAt") }.map { publicComment(it, viewerId(c)) }, 10)
        },
        "PUT /api/comments/{}/like" to { c -> likeComment(c, true) },
        "DELETE /api/comments/{}/like" to { c -> likeComment(c, false) },
        "POST /api/reports" to ::createReport,
        "POST /api/uploads/post-images" to ::uploadImage,
        "POST /api/posts" to { c -> writePost(c, "published") },
        "POST /api/posts/drafts" to { c -> writePost(c, "draft") },

        // Messages
        "GET /api/im/session" to ::tencentImSession,

        // Merchant onboarding and membership
        "GET /api/merchant/status" to ::currentMerchantStatus,
        "GET /api/merchant/growth" to { c -> merchantGrowth(merchantOfUser(c)) },
        "GET /api/merchant/points-ledger" to { c -> page(c, pointsLedgerOf(merchantOfUser(c)), 20) },
        "GET /api/merchant/membership" to ::merchantMembership,
        "POST /api/merchant/application-images" to ::uploadApplicationImage,
        "POST /api/merchant/onboarding" to ::completeMerchantOnboarding,

        // Publish a listing
        "POST /api/merchant/vehicle-license/recognition" to ::recognizeVehicleLicense,
        "GET /api/merchant/vin-occupation" to ::vinOccupation,
        "POST /api/uploads/vehicle-images" to ::uploadImage,
        "POST /api/uploads/vehicle-attachments" to ::uploadImage,
        "POST /api/uploads/vehicle-reports" to ::uploadImage,
        "POST /api/merchant/listings/drafts" to ::saveListingDraft,
        "POST /api/merchant/listings/{}/publish" to ::publishListing,

        // Manage listings
        "GET /media/{}" to { c -> placeholderPng(c.params[0]) },
        "GET /api/merchant/listings" to { c ->
            val merchantId = ownMerchantId(c)
            val reviewing = c.q("status") == "reviewing"
            val query = c.q("query")
            offsetPage(c, listings.filter {
                it.str("merchantId") == merchantId && it.str("status") != "draft" && (reviewStatus(it) != "approved") == reviewing &&
                    (query == null || listOf("title", "brandName", "seriesName", "modelName").any { key -> it.str(key).orEmpty().contains(query, ignoreCase = true) })
            }.sortedByDescending(::updatedAt).map { merchantListingSummary(c, it) })
        },
        "GET /api/merchant/listings/{}" to { c -> merchantListingDetail(c, listings[ownListingIndex(c)]) },
        "DELETE /api/merchant/listings/{}" to { c ->
            val index = ownListingIndex(c)
            if (reviewStatus(listings[index]) != "rejected") throw ApiException(409, "LISTING_NOT_REJECTED", "只能删除审核未通过的车源")
            listings.removeAt(index)
            Unit
        },
        "GET /api/merchant/listings/{}/parameters" to { c ->
            val parameters = listings[ownListingIndex(c)]["parameters"] as? JsonObject
            obj("hasParameters" to (parameters != null), "groups" to (parameters ?: JsonObject(emptyMap())), "disclaimer" to settings.str("parameterDisclaimer"))
        },
        "PUT /api/merchant/listings/{}/price" to { c ->
            val index = ownListingIndex(c)
            val priceCent = wanToCent(c.body.str("priceWan")) ?: throw ApiException(400, "VALIDATION_FAILED", "请输入正确的价格（万元）")
            val old = listings[index]
            listings[index] = old.with(
                "priceCent" to priceCent, "lastPriceChangedAt" to now(), "updatedAt" to now(),
                "priceDroppedAt" to if (priceCent < old.long("priceCent")) now() else old.str("priceDroppedAt"),
            )
            writeResult(listings[index])
        },
        "POST /api/merchant/listings/{}/delist" to { c ->
            val index = ownListingIndex(c)
            if (listings[index].str("status") != "on_sale") throw ApiException(409, "LISTING_NOT_ON_SALE", "只有在售车源可以下架")
            val reason = c.body.str("reason")?.trim()?.takeIf(String::isNotEmpty) ?: throw ApiException(400, "VALIDATION_FAILED", "请选择下架原因")
            val sold = reason == "已售出"
            val dealCent = if (sold) wanToCent(c.body.str("amountWan")) ?: throw ApiException(400, "VALIDATION_FAILED", "请输入正确的成交价（万元）") else null
            listings[index] = listings[index].with(
                "status" to when { sold -> "sold"; reason == "车辆报废" -> "scrapped"; else -> "off_sale" },
                "updatedAt" to now(),
                "offSaleReason" to if (dealCent != null) "已售出，成交价" + BigDecimal(dealCent).movePointLeft(6).stripTrailingZeros().toPlainString() + "万元" else reason,
            )
            if (dealCent != null) listingDeals += obj("listingId" to listings[index].str("listingId"), "amountCent" to dealCent, "date" to today().toString())
            writeResult(listings[index])
        },
        "POST /api/merchant/listings/{}/share-material" to { c ->
            val l = listings[ownListingIndex(c)]
            recordListingEvent(l, "shares")
            val channel = c.body.str("channel") ?: throw ApiException(400, "VALIDATION_FAILED", "请选择分享渠道")
            val url = "${c.baseUrl}/listings/${l.str("listingId")}"
            val facts = "上牌：${l.str("firstRegistrationMonth").orEmpty()}  里程：" + BigDecimal(l.long("mileageKm")).movePointLeft(4).stripTrailingZeros().toPlainString() + "万公里"
            obj(
                "listingId" to l.str("listingId"), "channel" to channel, "title" to l.str("title"), "publicUrl" to url,
                "content" to listOfNotNull(l.str("title"), "售价：" + BigDecimal(l.long("priceCent")).movePointLeft(6).stripTrailingZeros().toPlainString() + "万", facts, l.str("conditionDescription"), "了解详情：$url").joinToString("\n"),
                "imageUrls" to l.strings("imageIds"), "inspectionReportUrl" to null, "attachmentUrls" to emptyList<String>(),
            )
        },
        "GET /api/merchant/listings/{}/costs" to { c ->
            val l = listings[ownListingIndex(c)]
            obj("canModify" to canModifyCosts(l), "records" to costsOf(l).map(::costRecord))
        },
        "POST /api/merchant/listings/{}/costs" to { c ->
            val l = listings[ownListingIndex(c)]
            val (purpose, amountCent) = costInput(c, l)
            val record = obj(
                "costId" to (listingCosts.maxOfOrNull { it.long("costId") } ?: 0L) + 1, "listingId" to l.str("listingId"),
                "expensePurpose" to purpose, "amountCent" to amountCent, "occurredAt" to now(), "updatedAt" to now(),
            )
            listingCosts += record
            costRecord(record)
        },
        "PUT /api/merchant/listings/{}/costs/{}" to { c ->
            val index = manualCostIndex(c)
            val (purpose, amountCent) = costInput(c, listings[ownListingIndex(c)])
            listingCosts[index] = listingCosts[index].with("expensePurpose" to purpose, "amountCent" to amountCent, "updatedAt" to now())
            costRecord(listingCosts[index])
        },
        "DELETE /api/merchant/listings/{}/costs/{}" to { c ->
            val index = manualCostIndex(c)
            if (!canModifyCosts(listings[ownListingIndex(c)])) throw ApiException(409, "COSTS_LOCKED", "车源已成交或报废，成本不能再修改")
            listingCosts.removeAt(index)
            Unit
        },

        // Merchant tools
        "GET /api/merchant/stats/overview" to ::merchantStatsOverview,
        "GET /api/merchant/stats/listings" to ::merchantListingStats,
        "GET /api/merchant/cost-statistics" to ::merchantCostStatistics,
        "POST /api/vehicles/vin-lookup" to ::lookupVehicleVin,
        "GET /api/similar-listings" to ::similarListings,
    )

    fun start(port: Int = 0): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        // Seeded post images name the stub's own /media images by path; stored posts hold whole URLs.
        posts.replaceAll { p -> p.with("imageUrls" to p.strings("imageUrls").map { if (it.startsWith("/")) baseUrl + it else it }) }
        // Seeded listings name the stub's /media images by id; the app shows a listing's imageIds as its image URLs,
        // as a submitted listing holds the URLs of its uploads.
        listings.replaceAll { l -> l.with("imageIds" to l.strings("imageIds").map { if ("://" in it) it else "$baseUrl/media/$it.png" }) }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // The default executor handles one exchange at a time, so the in-memory data needs no locks.
    private fun handle(exchange: HttpExchange) {
        val requestId = "req-" + UUID.randomUUID().toString().take(13)
        exchange.responseHeaders.add("X-Request-Id", requestId)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        val segments = exchange.requestURI.path.trim('/').split('/')
        val (status, body) = try {
            val (handler, params) = routes.firstNotNullOfOrNull { (pattern, handler) ->
                match(pattern, exchange.requestMethod, segments)?.let { handler to it }
            } ?: throw ApiException(404, "NOT_FOUND", "请求的接口不存在")
            when (val out = handler(Call(exchange, params))) {
                Unit -> 204 to null
                NotModified -> 304 to null
                is Bytes -> {
                    exchange.responseHeaders.add("Content-Type", out.contentType)
                    exchange.sendResponseHeaders(200, out.data.size.toLong())
                    exchange.responseBody.write(out.data)
                    return
                }
                is Html -> {
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    200 to out.text
                }
                is Package -> {
                    exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                    200 to out.text
                }
                else -> 200 to obj("requestId" to requestId, "data" to out).toString()
            }
        } catch (e: ApiException) {
            e.status to failure(requestId, e.code, e.message, false)
        } catch (e: Exception) {
            500 to failure(requestId, "INTERNAL_ERROR", "服务暂时不可用，请稍后重试", true)
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        if (exchange.responseHeaders.getFirst("Content-Type") == null) {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        }
        val bytes = body.encodeToByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun failure(requestId: String, code: String, message: String, retryable: Boolean) =
        obj("requestId" to requestId, "error" to obj("code" to code, "message" to message, "retryable" to retryable)).toString()

    private fun match(pattern: String, method: String, segments: List<String>): List<String>? {
        val (patternMethod, path) = pattern.split(' ')
        val parts = path.trim('/').split('/')
        if (patternMethod != method || parts.size != segments.size) return null
        val params = mutableListOf<String>()
        for ((part, segment) in parts.zip(segments)) {
            when (part) {
                "{}" -> params += URLDecoder.decode(segment, Charsets.UTF_8)
                segment -> Unit
                else -> return null
            }
        }
        return params
    }

    // Later pages follow the order a list had at its first page: the leads (first fields, each list's ids) given then
    // are kept under the key a cursor carries (for an offset list, under the caller and the request), and each page goes
    // on at its position over those still in the list, with their current values. So an item that moved or went is
    // neither given twice nor skips another; what came in since shows on the next first page.
    private val pageOrders = mutableMapOf<String, List<String>>()

    private fun pageFrom(key: String, from: Int, items: List<JsonElement>, limit: Int): Pair<List<JsonElement>, Boolean> {
        val byLead = items.associateBy { it.lead() }
        val order = (pageOrders[key]?.takeIf { from > 0 } ?: byLead.keys.toList()).let { it.take(from) + it.drop(from).filter(byLead::containsKey) }
        pageOrders[key] = order
        return order.drop(from).take(limit).map(byLead::getValue) to (from + limit < order.size)
    }

    private fun page(c: Call, items: List<JsonElement>, size: Int): JsonObject {
        val cursor = c.q("cursor")?.split('~', limit = 2)
        val key = cursor?.get(0) ?: "${pageOrders.size}"
        val from = cursor?.let { it.getOrNull(1)?.toIntOrNull()?.takeIf { n -> n > 0 && key in pageOrders } ?: throw ApiException(400, "INVALID_CURSOR", "分页参数无效") } ?: 0
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: size
        val (slice, hasMore) = pageFrom(key, from, items, limit)
        return obj("items" to slice, "nextCursor" to if (hasMore) "$key~${from + slice.size}" else null, "hasMore" to hasMore, "queryTime" to now(), "serverTime" to now())
    }

    private fun JsonElement.lead() = jsonObject.values.first().jsonPrimitive.content

    // Offset paging for the account lists (follows, my posts, feedback...).
    private fun offsetPage(c: Call, items: List<JsonElement>): JsonObject {
        val offset = c.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val (slice, hasMore) = pageFrom("${viewerId(c)} ${c.exchange.requestURI.path} ${c.query - "offset" - "limit"}", offset, items, limit)
        return obj("items" to slice, "hasMore" to hasMore)
    }

    private fun versioned(c: Call, data: JsonObject, key: String): Any =
        if (c.q("version") == data.str("version")) NotModified
        else obj("version" to data.str("version"), key to data.getValue(key), "serverTime" to now())

    private fun checkForUpdate(c: Call): JsonObject {
        val platform = c.q("platform") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少平台参数")
        val versionCode = c.q("versionCode")?.toLongOrNull() ?: throw ApiException(400, "VALIDATION_FAILED", "版本号无效")
        val latest = releases.filter { it.str("platform") == platform }.maxByOrNull { it.long("versionCode") }
            ?.takeIf { it.long("versionCode") > versionCode }
        val force = latest != null && (latest.bool("forceUpdate") || versionCode < latest.long("minimumVersionCode"))
        val release = latest?.let {
            JsonObject(it.pick("publicId", "platform", "versionName", "versionCode", "changelog", "storeUrl") +
                mapOf("forceUpdate" to JsonPrimitive(force), "packageUrl" to JsonPrimitive(c.baseUrl + it.str("packagePath"))))
        }
        return obj(
            "platform" to platform, "currentVersionName" to c.q("versionName").orEmpty(), "currentVersionCode" to versionCode,
            "updateAvailable" to (latest != null), "forceUpdate" to force, "latestRelease" to release,
            "androidStoreDownloadEnabled" to settings.bool("androidStoreDownloadEnabled"),
        )
    }

    // Newest sent first within one second of publishedAt too, as comments are.
    private fun onSale() = listings.filter { it.str("status") == "on_sale" }.asReversed().sortedByDescending { it.str("publishedAt") }

    private fun matches(l: JsonObject, c: Call): Boolean {
        fun range(name: String, value: Double?): Boolean {
            val min = c.q("minimum$name")?.toDoubleOrNull()
            val max = c.q("maximum$name")?.toDoubleOrNull()
            if (min == null && max == null) return true
            return value != null && (min == null || value >= min) && (max == null || value <= max)
        }
        val year = l.str("firstRegistrationMonth")?.take(4)?.toDoubleOrNull()
        val thisYear = clock.instant().atZone(shanghai).year
        val text = listOf("title", "brandName", "seriesName", "modelName").joinToString(" ") { l.str(it).orEmpty() }
        return c.q("cityCode").let { it == null || it == l.str("cityCode") } &&
            c.q("query").let { it == null || text.contains(it, ignoreCase = true) } &&
            c.q("hotCode").let { it == null || it in l.strings("hotCodes") } &&
            c.query.all { (key, values) ->
                when {
                    key.startsWith("attribute.") -> attributeValues(l, key.removePrefix("attribute.")).any { it in values }
                    key.startsWith("field.") -> key.removePrefix("field.").let { field -> values.any { l.str(field) in listingCodes(field, it) } }
                    else -> true
                }
            } &&
            range("PriceWan", l.long("priceCent") / 1_000_000.0) &&
            range("RegistrationYear", year) &&
            range("AgeYears", year?.let { thisYear - it }) &&
            range("MileageWanKm", l["mileageKm"]?.jsonPrimitive?.doubleOrNull?.div(10_000)) &&
            range("DisplacementLiters", l["displacementLiters"]?.jsonPrimitive?.doubleOrNull)
    }

    // A seeded listing names one value of a group, one saved from the editor the list it chose.
    private fun attributeValues(l: JsonObject, group: String) =
        l["attributes"]?.jsonObject.orEmpty().let { it.strings(group).ifEmpty { listOfNotNull(it.str(group)) } }

    // A listing keeps the editor's codes; a find-car option stands for the listing codes it names, or else its own code.
    private fun fieldOptions(field: String) = filters.getValue("vehicleFieldGroups").jsonArray.map { it.jsonObject }
        .firstOrNull { it.str("code") == field }?.get("options")?.jsonArray?.map { it.jsonObject }.orEmpty()

    private fun listingCodes(field: String, option: String) =
        fieldOptions(field).firstOrNull { it.str("code") == option }?.strings("listingCodes")?.ifEmpty { null } ?: listOf(option)

    private fun listing(id: String) = listings.firstOrNull { it.str("listingId") == id && it.str("status") == "on_sale" }
        ?: throw ApiException(404, "LISTING_NOT_FOUND", "车源不存在或已下架")

    private fun listingSummary(l: JsonObject) = JsonObject(
        l.pick("listingId", "title", "priceCent", "firstRegistrationMonth", "mileageKm", "provinceCode", "cityCode", "brandName",
            "seriesName", "modelName", "imageIds", "publishedAt", "priceDroppedAt") + mapOf(
            "priceText" to JsonPrimitive(BigDecimal(l.long("priceCent")).movePointLeft(6).stripTrailingZeros().toPlainString() + "万"),
            "merchant" to merchantSummary(merchant(l.str("merchantId")!!)),
            "conditionTags" to labels(l.strings("conditionTags"), "conditionTags"),
            "supplementalLabels" to labels(l.strings("labels"), "systemLabels"),
        ),
    )

    private fun labels(codes: List<String>, group: String) = JsonArray(codes.map { code ->
        val name = filters[group]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("code") == code }?.str("name") ?: code
        obj("code" to code, "name" to name)
    })

    private fun listingDetail(l: JsonObject) = JsonObject(
        l.pick("transmissionType", "conditionDescription", "configurationHighlights", "dataCompleteness") + mapOf(
            "listing" to listingSummary(l),
            // The public side names the energy by the find-car option that stands for the listing's code.
            "energyType" to JsonPrimitive(l.str("energyType")?.let { code -> fieldOptions("energyType").firstOrNull { code in it.strings("listingCodes") }?.str("code") ?: code }),
            "hasVehicleParameters" to JsonPrimitive(l["parameters"] is JsonObject),
            "riskNotice" to settings.getValue("listingRiskNotice"),
            "riskNoticePlacement" to settings.getValue("listingRiskNoticePlacement"),
            "serverTime" to JsonPrimitive(now()),
        ),
    )

    private fun merchant(id: String) = merchants.firstOrNull { it.str("merchantId") == id }
        ?: throw ApiException(404, "MERCHANT_NOT_FOUND", "商家不存在")

    private fun merchantSummary(m: JsonObject) = JsonObject(
        m.pick("merchantId", "name", "userId", "avatarUrl", "provinceCode", "cityCode", "operatingYears", "vipLevel") +
            ("onSaleCount" to JsonPrimitive(onSale().count { it.str("merchantId") == m.str("merchantId") })),
    )

    private fun merchantProfile(c: Call): JsonObject {
        val m = merchant(c.params[0])
        val id = m.str("merchantId")!!
        return JsonObject(
            m.pick("merchantId", "name", "avatarUrl", "placeholderType", "provinceCode", "cityCode", "intro", "vipLevel", "operatingYears") +
                socialCounts(c, "merchant", id) + mapOf(
                "onSaleCount" to JsonPrimitive(onSale().count { it.str("merchantId") == id }),
                "listings" to page(c, onSale().filter { it.str("merchantId") == id }.map(::listingSummary), 10),
            ),
        )
    }

    private fun user(id: String) = users.firstOrNull { it.str("userId") == id } ?: throw ApiException(404, "USER_NOT_FOUND", "用户不存在")

    private fun userProfile(c: Call): JsonObject {
        val u = user(c.params[0])
        return JsonObject(
            u.pick("userId", "nickname", "placeholderType", "provinceCode", "cityCode", "bio", "avatarUrl") +
                socialCounts(c, "user", u.str("userId")!!) + ("posts" to page(c, postsBy("user", u.str("userId")), 10)),
        )
    }

    private fun socialCounts(c: Call, type: String, id: String): Map<String, JsonElement> {
        val own = published().filter { it.str("authorType") == type && it.str("authorId") == id }
        val viewer = viewerId(c)
        val followers = follows.filter { it.str("targetType") == type && it.str("targetId") == id }
        return mapOf(
            "publishedPostCount" to JsonPrimitive(own.size),
            "receivedLikeCount" to JsonPrimitive(own.sumOf { it.long("likeCount") }),
            "followerCount" to JsonPrimitive(followers.size),
            "isFollowing" to JsonPrimitive(viewer != null && followers.any { it.str("userId") == viewer }),
        )
    }

    // Drafts are seen by nobody but their author; seeded posts carry no status and are published.
    // Posts under review or rejected are seen only by their author (my posts). Newest sent first within one second of
    // publishedAt too, as comments are.
    private fun published() = posts.filter { (it.str("status") ?: "published") == "published" }.asReversed().sortedByDescending { it.str("publishedAt") }

    private fun postsBy(type: String, id: String?) =
        published().filter { it.str("authorType") == type && it.str("authorId") == id }.map(::publicPost)

    private fun postIndex(id: String) = posts.indexOfFirst { it.str("postId") == id }
        .takeIf { it >= 0 } ?: throw ApiException(404, "POST_NOT_FOUND", "帖子不存在或已删除")

    private fun publicPost(p: JsonObject): JsonObject {
        val authorId = p.str("authorId")!!
        val author = if (p.str("authorType") == "merchant") {
            merchant(authorId).let { obj("authorId" to authorId, "name" to it.str("name"), "role" to "merchant", "avatarUrl" to it.str("avatarUrl"), "vipLevel" to it.long("vipLevel")) }
        } else {
            user(authorId).let { obj("authorId" to authorId, "name" to it.str("nickname"), "role" to "user", "avatarUrl" to it.str("avatarUrl")) }
        }
        return JsonObject(
            p.pick("postId", "postType", "title", "content", "viewCount", "likeCount", "favoriteCount", "contactEnabled", "publishedAt", "imageUrls") +
                mapOf("author" to author, "commentCount" to JsonPrimitive(comments.count { it.str("postId") == p.str("postId") })),
        )
    }

    private fun postComments(c: Call): JsonObject {
        val postId = posts[postIndex(c.params[0])].str("postId")
        val viewer = viewerId(c)
        // Kept in the order they were sent, newest first, so within one second of publishedAt the later comment leads.
        val top = comments.filter { it.str("postId") == postId && it.str("parentId") == null }.asReversed()
        val sorted = if (c.q("sort") == "hot") top.sortedWith(compareByDescending<JsonObject> { it.long("likeCount") }.thenByDescending { it.str("publishedAt") })
        else top.sortedByDescending { it.str("publishedAt") }
        return page(c, sorted.map { publicComment(it, viewer) }, 20)
    }

    private fun publicComment(cm: JsonObject, viewer: String?): JsonObject {
        val author = user(cm.str("authorId")!!)
        val shop = shopOf(author)
        val parentAuthor = cm.str("parentId")?.let { id -> comments.firstOrNull { it.str("commentId") == id } }?.let { user(it.str("authorId")!!) }
        return JsonObject(
            cm.pick("commentId", "authorId", "content", "parentId", "publishedAt", "likeCount") + mapOf(
                "authorName" to JsonPrimitive(displayName(author)),
                "authorAvatarUrl" to (author["avatarUrl"] ?: JsonNull),
                "authorRole" to JsonPrimitive(author.str("role")),
                "authorVipLevel" to (shop?.get("vipLevel") ?: JsonNull),
                "isLiked" to JsonPrimitive(viewer != null && viewer in cm.strings("likedBy")),
                "replyCount" to JsonPrimitive(comments.count { it.str("parentId") == cm.str("commentId") }),
                "replyToAuthorName" to JsonPrimitive(parentAuthor?.let(::displayName)),
            ),
        )
    }

    // Merchant staff comment under their shop's name.
    private fun shopOf(user: JsonObject) = merchants.firstOrNull { it.str("userId") == user.str("userId") }

    private fun displayName(user: JsonObject) = shopOf(user)?.str("name") ?: user.str("nickname")

    private fun currentAgreements(c: Call): JsonObject {
        // A token is optional here, but one that is sent must be valid; with it the versions the
        // client reports are recorded as accepted by that user.
        if (c.bearer != null) {
            val userId = requireUser(c)
            val index = users.indexOfFirst { it.str("userId") == userId }
            val accepted = listOfNotNull(
                c.q("privacyPolicyVersion")?.let { "privacy_policy" to JsonPrimitive(it) },
                c.q("userAgreementVersion")?.let { "user_agreement" to JsonPrimitive(it) },
            )
            val previous = users[index]["acceptedAgreements"]?.jsonObject.orEmpty()
            if (accepted.isNotEmpty()) users[index] = users[index].with("acceptedAgreements" to JsonObject(previous + accepted))
        }
        return obj("agreements" to agreements.map {
            JsonObject(it.pick("type", "version", "title", "effectiveAt") + ("contentUrl" to JsonPrimitive("${c.baseUrl}/initial-agreements/${it.str("slug")}")))
        })
    }

    private fun agreementPage(slug: String): Html {
        val a = agreements.firstOrNull { it.str("slug") == slug } ?: throw ApiException(404, "AGREEMENT_NOT_FOUND", "协议不存在")
        fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return Html(
            "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<title>${esc(a.str("title"))}</title></head><body><h1>${esc(a.str("title"))}</h1>" +
                "<p>版本：${esc(a.str("version"))}　生效时间：${esc(a.str("effectiveAt")?.take(10))}</p>" +
                a.strings("paragraphs").joinToString("") { "<p>${esc(it)}</p>" } + "</body></html>",
        )
    }

    private fun login(c: Call): JsonObject {
        val user = users.firstOrNull { it.str("phone") == c.body.str("phoneNumber") && it.str("password") == c.body.str("password") }
            ?: throw ApiException(400, "AUTH_INVALID_CREDENTIALS", "手机号或密码错误")
        if (user.str("accountStatus") == "cancelled") throw ApiException(403, "ACCOUNT_CANCELLED", "该账号已注销")
        if (!c.body.bool("agreementsAccepted")) throw ApiException(400, "AGREEMENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        val deviceId = c.body.str("deviceId") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少设备标识")
        return issueTokens(user.str("userId")!!, deviceId)
    }

    private fun refresh(c: Call): JsonObject {
        val key = c.body.str("refreshToken")
        if (key in replacedTokens) throw ApiException(401, "AUTH_SESSION_REPLACED", "账号已在其他设备登录，请重新登录")
        val token = tokens[key]?.takeIf { it.refresh && it.deviceId == c.body.str("deviceId") }
            ?: throw ApiException(401, "AUTH_REFRESH_INVALID", "登录已失效，请重新登录")
        tokens.remove(key)
        if (token.expiresAt <= clock.instant()) throw ApiException(401, "AUTH_REFRESH_EXPIRED", "登录已过期，请重新登录")
        return issueTokens(token.userId, token.deviceId)
    }

    private fun issueTokens(userId: String, deviceId: String): JsonObject {
        val accessExpires = clock.instant() + accessTokenLifetime
        val refreshExpires = clock.instant() + refreshTokenLifetime
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        // One device per account: signing in elsewhere ends the sessions of the other devices.
        tokens.filterValues { it.userId == userId && it.deviceId != deviceId }.keys.forEach { replacedTokens += it; tokens.remove(it) }
        tokens[access] = Token(userId, deviceId, accessExpires, refresh = false)
        tokens[refresh] = Token(userId, deviceId, refreshExpires, refresh = true)
        return obj("accessToken" to access, "accessTokenExpiresAt" to format(accessExpires), "refreshToken" to refresh, "refreshTokenExpiresAt" to format(refreshExpires))
    }

    private fun requireUser(c: Call): String {
        if (c.bearer in replacedTokens) throw ApiException(401, "AUTH_SESSION_REPLACED", "账号已在其他设备登录，请重新登录")
        val token = c.bearer?.let(tokens::get)?.takeUnless { it.refresh }
            ?: throw ApiException(401, if (c.bearer == null) "AUTH_REQUIRED" else "AUTH_TOKEN_INVALID", "请先登录")
        if (token.expiresAt <= clock.instant()) throw ApiException(401, "AUTH_TOKEN_EXPIRED", "登录已过期，请重新登录")
        return token.userId
    }

    // Public reads personalise (isFollowing, isLiked) only for a valid token and never fail on one.
    private fun viewerId(c: Call): String? = runCatching { requireUser(c) }.getOrNull()

    // App shell
    // No real package can be built here: the body names the release and is long enough to be
    // downloaded in several pieces.
    private fun releasePackage(file: String): Package {
        val release = releases.firstOrNull { it.str("packagePath") == "/downloads/$file" }
            ?: throw ApiException(404, "PACKAGE_NOT_FOUND", "安装包不存在")
        return Package("xccx ${release.str("platform")} ${release.str("versionName")} ${release.str("publicId")}\n".repeat(4096))
    }

    // Account

    // The SMS gateway: a fresh code per request, kept with its challenge and written to the log.
    private fun sendSms(phone: String, challenge: Challenge): Challenge {
        val code = "%06d".format(random.nextInt(1_000_000))
        sentSms += phone to code
        println("[xccx stub sms] $phone 验证码 $code（${challenge.purpose}，5 分钟内有效）")
        return challenge.copy(phone = phone, code = code, expiresAt = clock.instant() + smsCodeLifetime)
    }

    private fun phoneOf(c: Call) = c.body.str("phoneNumber")?.trim()?.takeIf { it.matches(Regex("^1\\d{10}$")) }
        ?: throw ApiException(400, "VALIDATION_FAILED", "请输入正确的 11 位手机号")

    private fun userByPhone(phone: String) = users.firstOrNull { it.str("phone") == phone && it.str("accountStatus") != "cancelled" }

    private fun sendSmsChallenge(c: Call, purpose: String): JsonObject {
        val phone = phoneOf(c)
        val registered = userByPhone(phone) != null
        if (purpose == "register" && registered) throw ApiException(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册，请直接登录")
        if (purpose == "reset" && !registered) throw ApiException(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        val id = "ch-" + UUID.randomUUID()
        val challenge = sendSms(phone, Challenge(purpose))
        challenges[id] = challenge
        return obj("challengeId" to id, "expiresAt" to format(challenge.expiresAt!!))
    }

    // A code is good once, for the phone it was sent to, until it expires.
    private fun verifiedChallenge(c: Call, purpose: String): Challenge {
        val id = c.body.str("challengeId")
        val challenge = challenges[id]?.takeIf { it.purpose == purpose }
            ?: throw ApiException(400, "CHALLENGE_INVALID", "验证已失效，请重新获取验证码")
        if (challenge.code == null || challenge.phone != phoneOf(c) || challenge.code != c.body.str("verificationCode")?.trim() ||
            challenge.expiresAt!! <= clock.instant()
        ) throw ApiException(400, "SMS_CODE_INVALID", "验证码错误或已过期")
        challenges.remove(id)
        return challenge
    }

    private fun validPassword(value: String?) = value?.takeIf { it.length in 6..20 }
        ?: throw ApiException(400, "VALIDATION_FAILED", "请输入 6 至 20 位密码")

    private fun createUser(phone: String, password: String, vararg extra: Pair<String, Any?>): String {
        val userId = "U" + (users.size + 1001)
        users += obj(
            "userId" to userId, "nickname" to "车友${phone.takeLast(4)}", "phone" to phone, "password" to password, "role" to "user",
            "placeholderType" to "user", "provinceCode" to null, "cityCode" to null, "bio" to "", "avatarUrl" to null,
            "createdAt" to now(), *extra,
        )
        return userId
    }

    private fun updateUser(userId: String, vararg pairs: Pair<String, Any?>) {
        val index = users.indexOfFirst { it.str("userId") == userId }
        users[index] = users[index].with(*pairs)
    }

    private fun deviceOf(c: Call) = c.body.str("deviceId") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少设备标识")

    private fun register(c: Call): JsonObject {
        if (!c.body.bool("agreementsAccepted")) throw ApiException(400, "AGREEMENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        val password = validPassword(c.body.str("password"))
        val challenge = verifiedChallenge(c, "register")
        if (userByPhone(challenge.phone!!) != null) throw ApiException(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册，请直接登录")
        return issueTokens(createUser(challenge.phone, password), deviceOf(c))
    }

    // WeChat's sign-in servers are not rebuilt: the authorization code the WeChat app returned is
    // taken as the WeChat account's id (openid), so the host answering for WeChat picks the account.
    private fun wechatOpenId(c: Call) = c.body.str("authorizationCode")?.trim()?.takeIf(String::isNotEmpty)
        ?: throw ApiException(400, "VALIDATION_FAILED", "缺少微信授权码")

    private fun wechatNickname(openId: String) = "微信用户" + openId.takeLast(4)

    private fun wechatLogin(c: Call): JsonObject {
        val openId = wechatOpenId(c)
        if (!c.body.bool("agreementsAccepted")) throw ApiException(400, "AGREEMENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        val known = users.firstOrNull { it.str("wechatOpenId") == openId && it.str("accountStatus") != "cancelled" }
        if (known != null) return obj("requiresPhoneBinding" to false, "tokenPair" to issueTokens(known.str("userId")!!, deviceOf(c)))
        val id = "ch-" + UUID.randomUUID()
        val challenge = Challenge("wechat", openId = openId, expiresAt = clock.instant() + bindingChallengeLifetime)
        challenges[id] = challenge
        return obj("requiresPhoneBinding" to true, "challengeId" to id, "challengeExpiresAt" to format(challenge.expiresAt!!))
    }

    // A new phone becomes a new account and needs a password; a registered one gets the WeChat bound.
    private fun sendBindingCode(c: Call): JsonObject {
        val id = c.body.str("challengeId")
        val challenge = challenges[id]?.takeIf { it.purpose == "wechat" && it.expiresAt!! > clock.instant() }
            ?: throw ApiException(400, "CHALLENGE_INVALID", "微信授权已失效，请重新登录")
        val phone = phoneOf(c)
        val owner = userByPhone(phone)
        if (owner?.str("wechatOpenId") != null) throw ApiException(409, "PHONE_WECHAT_ALREADY_BOUND", "该手机号已绑定其他微信")
        challenges[id!!] = sendSms(phone, challenge)
        return obj("requiresPassword" to (owner == null))
    }

    private fun completeBinding(c: Call): JsonObject {
        val challenge = verifiedChallenge(c, "wechat")
        val openId = challenge.openId!!
        val phone = challenge.phone!!
        val wechat = arrayOf("wechatOpenId" to openId, "wechatNickname" to wechatNickname(openId))
        val userId = userByPhone(phone)?.str("userId")?.also { updateUser(it, *wechat) }
            ?: createUser(phone, validPassword(c.body.str("password")), *wechat)
        return issueTokens(userId, deviceOf(c))
    }

    // A new password ends every session of the account.
    private fun resetPassword(c: Call) {
        val password = validPassword(c.body.str("newPassword"))
        val userId = userByPhone(verifiedChallenge(c, "reset").phone!!)?.str("userId")
            ?: throw ApiException(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        updateUser(userId, "password" to password)
        tokens.entries.removeAll { it.value.userId == userId }
    }

    private fun changePassword(c: Call) {
        val userId = requireUser(c)
        if (user(userId).str("password") != c.body.str("currentPassword")) throw ApiException(400, "CURRENT_PASSWORD_INCORRECT", "当前密码错误")
        updateUser(userId, "password" to validPassword(c.body.str("newPassword")))
    }

    // Profile
    private val favorites = settings.list("favorites")
    private val feedbacks = settings.list("feedbacks")
    private val reports = settings.list("reports")
    private val notifications = settings.list("notifications")
    private val salespeople = settings.list("salespeople")

    private fun me(userId: String) = users.first { it.str("userId") == userId }

    // A merchant's staff account writes and is followed under its shop.
    private fun authorKeys(userId: String): List<Pair<String, String?>> =
        listOf("user" to userId) + listOfNotNull(shopOf(me(userId))?.let { "merchant" to it.str("merchantId") })

    private fun currentUser(userId: String): JsonObject {
        val u = me(userId)
        val keys = authorKeys(userId)
        val own = published().filter { (it.str("authorType") to it.str("authorId")) in keys }
        val phone = u.str("phone").orEmpty()
        return JsonObject(
            u.pick("userId", "nickname", "avatarUrl", "bio", "gender", "provinceCode", "cityCode", "profileReviewReason", "salespersonId", "wechatNickname") + mapOf(
                "phoneMask" to JsonPrimitive(if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone),
                "accountStatus" to JsonPrimitive("active"),
                "version" to JsonPrimitive(u.long("version").coerceAtLeast(1)),
                "createdAt" to JsonPrimitive(u.str("createdAt") ?: "2025-06-01T10:00:00+08:00"),
                "publishedPostCount" to JsonPrimitive(own.size),
                "receivedLikeCount" to JsonPrimitive(own.sumOf { it.long("likeCount") }),
                "followerCount" to JsonPrimitive(follows.count { (it.str("targetType") to it.str("targetId")) in keys }),
                "favoriteListingCount" to JsonPrimitive(favorites.count { it.str("userId") == userId && it.str("objectType") == "listing" }),
                "favoritePostCount" to JsonPrimitive(favorites.count { it.str("userId") == userId && it.str("objectType") == "post" }),
                "followingCount" to JsonPrimitive(follows.count { it.str("userId") == userId }),
                "profileReviewStatus" to JsonPrimitive(u.str("profileReviewStatus") ?: "none"),
            ),
        )
    }

    private fun updateCurrentUser(c: Call): JsonObject {
        val userId = requireUser(c)
        val index = users.indexOfFirst { it.str("userId") == userId }
        val nickname = c.body.str("nickname")?.trim().orEmpty()
        if (nickname.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "昵称不能为空")
        if (nickname.length > 20) throw ApiException(400, "VALIDATION_FAILED", "昵称最多 20 个字")
        if (c.body.str("bio").orEmpty().length > 100) throw ApiException(400, "VALIDATION_FAILED", "简介最多 100 个字")
        val version = users[index].long("version").coerceAtLeast(1)
        if (c.body.long("version") != version) throw ApiException(409, "PROFILE_VERSION_CONFLICT", "资料已在其他设备修改，请返回后重试")
        users[index] = users[index].with(
            "nickname" to nickname, "bio" to c.body.str("bio").orEmpty(), "gender" to c.body.str("gender"),
            "provinceCode" to c.body.str("provinceCode"), "cityCode" to c.body.str("cityCode"),
            "avatarUrl" to (c.body.str("avatarUrl") ?: users[index].str("avatarUrl")), "version" to version + 1,
        )
        return currentUser(userId)
    }

    private fun storeUpload(c: Call, scene: String): String {
        requireUser(c)
        val bytes = c.exchange.requestBody.readBytes()
        if (bytes.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "图片内容为空")
        val id = "$scene-" + UUID.randomUUID().toString().take(8) + ".jpg"
        uploads[id] = Bytes(c.exchange.requestHeaders.getFirst("Content-Type") ?: "image/jpeg", bytes)
        return "${c.baseUrl}/uploads/$id"
    }

    private fun bindSalesperson(c: Call): JsonObject {
        val userId = requireUser(c)
        val salesperson = salespeople.firstOrNull { it.str("salespersonId") == c.body.str("salespersonId") }
            ?: throw ApiException(404, "SALESPERSON_NOT_FOUND", "业务员不存在或已停用")
        val index = users.indexOfFirst { it.str("userId") == userId }
        if (users[index].str("salespersonId") != null) throw ApiException(409, "SALESPERSON_ALREADY_BOUND", "已绑定业务员，不能重复绑定")
        users[index] = users[index].with("salespersonId" to salesperson.str("salespersonId"))
        return obj("salespersonId" to salesperson.str("salespersonId"), "displayName" to salesperson.str("displayName"), "boundAt" to now())
    }

    private fun myFavorites(c: Call): JsonArray {
        val userId = requireUser(c)
        val offset = c.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val mine = favorites.filter { it.str("userId") == userId && c.q("objectType").let { type -> type == null || type == it.str("objectType") } }
            .sortedByDescending { it.str("createdAt") }
        return JsonArray(mine.drop(offset).take(limit).mapNotNull { f ->
            val id = f.str("objectId")
            val base = mapOf("objectType" to f["objectType"]!!, "objectId" to JsonPrimitive(id), "createdAt" to f["createdAt"]!!)
            if (f.str("objectType") == "post") {
                val p = posts.firstOrNull { it.str("postId") == id } ?: return@mapNotNull null
                val public = publicPost(p)
                val author = public.getValue("author").jsonObject
                JsonObject(base + p.pick("title", "postType", "viewCount", "likeCount", "favoriteCount", "publishedAt", "imageUrls") + mapOf(
                    "excerpt" to JsonPrimitive(p.str("content")?.take(60)), "commentCount" to public.getValue("commentCount"),
                    "authorName" to author.getValue("name"), "authorRole" to author.getValue("role"),
                    "authorAvatarUrl" to author.getValue("avatarUrl"), "authorVipLevel" to (author["vipLevel"] ?: JsonNull),
                ))
            } else {
                val l = listings.firstOrNull { it.str("listingId") == id } ?: return@mapNotNull null
                JsonObject(base + mapOf(
                    "title" to l.getValue("title"), "listingPriceCent" to l.getValue("priceCent"),
                    "listingFirstRegistrationMonth" to l.getValue("firstRegistrationMonth"), "listingMileageKm" to l.getValue("mileageKm"),
                    "listingProvinceCode" to l.getValue("provinceCode"), "listingCityCode" to l.getValue("cityCode"),
                    "listingConditionTagNames" to JsonArray(labels(l.strings("conditionTags"), "conditionTags").map { it.jsonObject.getValue("name") }),
                    "listingPublishedAt" to l.getValue("publishedAt"), "listingPriceDroppedAt" to l.getValue("priceDroppedAt"),
                    "listingFeatured" to JsonPrimitive(l.bool("featured")), "listingImageUrls" to json(l.strings("imageIds")),
                ))
            }
        })
    }

    private fun setPostFavorite(c: Call, active: Boolean) {
        val userId = requireUser(c)
        val index = postIndex(c.params[0])
        val postId = posts[index].str("postId")
        val existing = favorites.indexOfFirst { it.str("userId") == userId && it.str("objectType") == "post" && it.str("objectId") == postId }
        if (active == (existing >= 0)) return
        if (active) favorites += obj("userId" to userId, "objectType" to "post", "objectId" to postId, "createdAt" to now()) else favorites.removeAt(existing)
        posts[index] = posts[index].with("favoriteCount" to (posts[index].long("favoriteCount") + if (active) 1 else -1).coerceAtLeast(0))
    }

    private fun myFollows(c: Call): JsonObject {
        val userId = requireUser(c)
        val items = follows.filter { it.str("userId") == userId && c.q("targetType").let { type -> type == null || type == it.str("targetType") } }
            .sortedByDescending { it.str("createdAt") }
            .map { f ->
                val target = if (f.str("targetType") == "merchant") merchant(f.str("targetId")!!) else user(f.str("targetId")!!)
                obj(
                    "targetId" to f.str("targetId"), "targetType" to f.str("targetType"),
                    "targetName" to (target.str("name") ?: target.str("nickname")), "provinceCode" to target.str("provinceCode"),
                    "cityCode" to target.str("cityCode"), "createdAt" to (f.str("createdAt") ?: "2025-11-01T10:00:00+08:00"),
                )
            }
        return offsetPage(c, items)
    }

    private fun setFollow(c: Call, active: Boolean) {
        val userId = requireUser(c)
        val (type, id) = c.params
        when (type) {
            "merchant" -> merchant(id)
            "user" -> user(id)
            else -> throw ApiException(400, "VALIDATION_FAILED", "关注对象类型无效")
        }
        if ((type to id) in authorKeys(userId)) throw ApiException(400, "CANNOT_FOLLOW_SELF", "不能关注自己")
        val existing = follows.indexOfFirst { it.str("userId") == userId && it.str("targetType") == type && it.str("targetId") == id }
        if (active && existing < 0) follows += obj("userId" to userId, "targetType" to type, "targetId" to id, "createdAt" to now())
        if (!active && existing >= 0) follows.removeAt(existing)
    }

    private fun myPosts(c: Call): JsonObject {
        val keys = authorKeys(requireUser(c))
        val query = c.q("query")?.lowercase()
        val mine = posts.filter { (it.str("authorType") to it.str("authorId")) in keys }
            .filter { query == null || query in (it.str("title") + " " + it.str("content")).lowercase() }
            .sortedByDescending { it.str("updatedAt") ?: it.str("publishedAt") }
            .map { p ->
                val status = p.str("status") ?: "published"
                JsonObject(
                    // With the want-to-buy and personal-sale fields, which the editor reopens.
                    p.pick("postId", "title", "content", "viewCount", "likeCount", "favoriteCount", "imageUrls", "reviewReason") + p.filterKeys { it in postWriteKeys } + mapOf(
                        "status" to JsonPrimitive(status), "versionNo" to JsonPrimitive(p.long("versionNo").coerceAtLeast(1)),
                        "commentCount" to JsonPrimitive(comments.count { it.str("postId") == p.str("postId") }),
                        "publishedAt" to JsonPrimitive(p.str("publishedAt").takeIf { status == "published" }),
                        "updatedAt" to JsonPrimitive(p.str("updatedAt") ?: p.str("publishedAt")),
                    ),
                )
            }
        return offsetPage(c, mine)
    }

    private fun deleteRejectedPost(c: Call) {
        val keys = authorKeys(requireUser(c))
        val index = postIndex(c.params[0])
        if ((posts[index].str("authorType") to posts[index].str("authorId")) !in keys) throw ApiException(404, "POST_NOT_FOUND", "帖子不存在或已删除")
        if (posts[index].str("status") != "rejected") throw ApiException(409, "POST_NOT_REJECTED", "只能删除审核未通过的帖子")
        // What the post earned its shop is taken back.
        val earned = pointsLedger.filter { it.str("sourceType") == "post" && it.str("sourceId") == c.params[0] }.sumOf { BigDecimal(it.str("appliedDelta")) }
        if (earned.signum() > 0) addPoints(posts[index].str("authorId")!!, "post", c.params[0], "post_removed", earned.negate())
        posts.removeAt(index)
    }

    /** The platform's review of a published post, which no app screen makes: it is rejected and seen only by its author. */
    fun rejectPost(postId: String, reason: String) = postIndex(postId).let { posts[it] = posts[it].with("status" to "rejected", "reviewReason" to reason) }

    private fun createFeedback(c: Call): JsonObject {
        val userId = requireUser(c)
        val type = c.body.str("feedbackType")?.trim().orEmpty()
        val description = c.body.str("problemDescription")?.trim().orEmpty()
        val images = c.body.strings("imageUrls")
        if (type.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "请选择反馈类型")
        if (description.length < 10) throw ApiException(400, "VALIDATION_FAILED", "问题描述至少需要 10 个字")
        if (description.length > 500) throw ApiException(400, "VALIDATION_FAILED", "问题描述最多 500 个字")
        if (images.size > 3) throw ApiException(400, "VALIDATION_FAILED", "最多上传 3 张截图")
        val feedback = obj(
            "feedbackId" to "FB" + UUID.randomUUID().toString().take(8), "userId" to userId, "feedbackType" to type,
            "problemDescription" to description, "status" to "pending", "createdAt" to now(), "imageUrls" to images,
        )
        feedbacks += feedback
        return JsonObject(feedback.pick("feedbackId", "status", "createdAt"))
    }

    private fun markNotificationsRead(c: Call): JsonObject {
        val userId = requireUser(c)
        val ids = c.body.strings("notificationIds").toSet()
        var marked = 0
        notifications.replaceAll { n ->
            if (n.str("userId") == userId && n.str("notificationId") in ids && !n.bool("isRead")) n.with("isRead" to true).also { marked++ } else n
        }
        return obj("markedCount" to marked)
    }

    // Find a car
    // Reveals by idempotency key, so a repeated request is answered and counted once.
    private val contactReveals = HashMap<String, JsonObject>()

    // Kept with the post favourites, where the Me tab's list and count read them.
    private fun setListingFavorite(c: Call, active: Boolean) {
        val userId = requireUser(c)
        val listingId = listing(c.params[0]).str("listingId")
        val existing = favorites.indexOfFirst { it.str("userId") == userId && it.str("objectType") == "listing" && it.str("objectId") == listingId }
        if (active == (existing >= 0)) return
        if (active) {
            favorites += obj("userId" to userId, "objectType" to "listing", "objectId" to listingId, "createdAt" to now())
            recordListingEvent(listing(c.params[0]), "favorites")
        } else favorites.removeAt(existing)
    }

    // The phone reaches the merchant's staff account; WeChat ids are not kept, so only phone is served.
    private fun revealContact(c: Call): JsonObject {
        val userId = requireUser(c)
        val l = listing(c.params[0])
        if (c.body.str("channel") != "phone") throw ApiException(400, "CONTACT_CHANNEL_UNAVAILABLE", "商家未提供该联系方式")
        val key = c.body.str("idempotencyKey") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少请求标识")
        return contactReveals.getOrPut("$userId/$key") {
            recordListingEvent(l, "phoneClicks")
            val m = merchant(l.str("merchantId")!!)
            obj("channel" to "phone", "contactName" to m.str("name"), "contactValue" to user(m.str("userId")!!).str("phone"), "action" to "dial")
        }
    }


    // Community

    private fun postInteraction(c: Call): JsonObject {
        val viewer = requireUser(c)
        val p = posts[postIndex(c.params[0])]
        return obj(
            "isLiked" to (viewer in p.strings("likedBy")),
            "isFavorite" to favorites.any { it.str("userId") == viewer && it.str("objectType") == "post" && it.str("objectId") == p.str("postId") },
            "isFollowingAuthor" to follows.any { it.str("userId") == viewer && it.str("targetType") == p.str("authorType") && it.str("targetId") == p.str("authorId") },
        )
    }

    // Liking or favouriting twice counts once, and so does undoing it.
    private fun markPost(c: Call, listKey: String, countKey: String, active: Boolean) {
        val viewer = requireUser(c)
        val index = postIndex(c.params[0])
        val p = posts[index]
        if ((viewer in p.strings(listKey)) == active) return
        posts[index] = p.with(
            listKey to if (active) p.strings(listKey) + viewer else p.strings(listKey) - viewer,
            countKey to p.long(countKey) + if (active) 1 else -1,
        )
    }

    private fun comment(id: String) = comments.firstOrNull { it.str("commentId") == id }
        ?: throw ApiException(404, "COMMENT_NOT_FOUND", "评论不存在或已删除")

    private fun createComment(c: Call): JsonObject {
        val viewer = requireUser(c)
        val postId = posts[postIndex(c.params[0])].str("postId")
        val content = c.body.str("content")?.trim().orEmpty()
        if (content.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "评论内容不能为空")
        if (content.length > 500) throw ApiException(400, "VALIDATION_FAILED", "评论不能超过500字")
        val parentId = c.body.str("parentId")
        if (parentId != null && comment(parentId).str("postId") != postId) throw ApiException(400, "VALIDATION_FAILED", "回复的评论不属于该帖子")
        val id = "C" + UUID.randomUUID().toString().take(8)
        comments += obj("commentId" to id, "postId" to postId, "authorId" to viewer, "content" to content, "parentId" to parentId, "publishedAt" to now(), "likeCount" to 0)
        earnPoints(shopOf(user(viewer))?.str("merchantId"), "reply", id)
        return obj("commentId" to id, "status" to "published")
    }

    private fun likeComment(c: Call, active: Boolean) {
        val viewer = requireUser(c)
        val index = comments.indexOf(comment(c.params[0]))
        val cm = comments[index]
        if ((viewer in cm.strings("likedBy")) == active) return
        comments[index] = cm.with(
            "likedBy" to if (active) cm.strings("likedBy") + viewer else cm.strings("likedBy") - viewer,
            "likeCount" to cm.long("likeCount") + if (active) 1 else -1,
        )
    }

    private fun createReport(c: Call) {
        val viewer = requireUser(c)
        val objectType = c.body.str("objectType")
        val objectId = c.body.str("objectId") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少举报对象")
        // The report history shows what was reported by its title and the reason by its label.
        val objectTitle = when (objectType) {
            "post" -> posts[postIndex(objectId)].str("title")
            "comment" -> comment(objectId).str("content")
            "user" -> user(objectId).str("nickname")
            else -> throw ApiException(400, "VALIDATION_FAILED", "举报对象类型无效")
        }
        val reasonCode = c.body.str("reasonCode") ?: throw ApiException(400, "VALIDATION_FAILED", "请选择举报原因")
        val reason = settings.getValue("reportReasons").jsonObject.str(reasonCode) ?: throw ApiException(400, "VALIDATION_FAILED", "举报原因无效")
        reports += obj(
            "reportId" to "R" + UUID.randomUUID().toString().take(8), "userId" to viewer, "objectType" to objectType, "objectId" to objectId,
            "objectTitle" to objectTitle, "reasonCode" to reasonCode, "reason" to reason, "description" to c.body.str("description"),
            "status" to "pending", "createdAt" to now(),
        )
    }

    private fun uploadImage(c: Call): String {
        requireUser(c)
        val type = c.exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!type.startsWith("image/")) throw ApiException(400, "VALIDATION_FAILED", "仅支持上传图片")
        val data = c.exchange.requestBody.readBytes()
        if (data.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "图片内容为空")
        val name = UUID.randomUUID().toString() + "." + type.removePrefix("image/").substringBefore(';')
        uploads[name] = Bytes(type, data)
        return "${c.baseUrl}/uploads/$name"
    }

    // A merchant's staff member writes under the shop's name. Publishing a draft or an edit keeps
    // the post id; an edit keeps its first publishing time.
    private fun writePost(c: Call, status: String): JsonObject {
        val viewer = requireUser(c)
        val b = c.body
        if (b.str("postType") !in setOf("normal", "want_to_buy", "personal_sale")) throw ApiException(400, "VALIDATION_FAILED", "帖子类型无效")
        val title = b.str("title")?.trim().orEmpty()
        val content = b.str("content")?.trim().orEmpty()
        if (status == "published" && (title.isEmpty() || content.isEmpty())) throw ApiException(400, "VALIDATION_FAILED", "请填写标题和正文")
        val imageUrls = (b["imageUrls"] as? JsonArray).orEmpty()
        if (imageUrls.size > 10) throw ApiException(400, "VALIDATION_FAILED", "最多上传10张图片")
        val shop = shopOf(user(viewer))
        val authorType = if (shop != null) "merchant" else "user"
        val authorId = shop?.str("merchantId") ?: viewer
        val index = b.str("postId")?.let(::postIndex)
        val previous = index?.let { posts[it] }
        if (previous != null && (previous.str("authorType") != authorType || previous.str("authorId") != authorId)) {
            throw ApiException(403, "FORBIDDEN", "只能修改自己的帖子")
        }
        val base = previous ?: obj(
            "postId" to "P" + UUID.randomUUID().toString().take(8), "authorType" to authorType, "authorId" to authorId,
            "viewCount" to 0, "likeCount" to 0, "favoriteCount" to 0, "contactEnabled" to true,
        )
        val firstPublishedAt = previous?.takeIf { (it.str("status") ?: "published") == "published" }?.str("publishedAt")
        val post = JsonObject(base + b.filterKeys { it in postWriteKeys }).with(
            "title" to title, "content" to content, "imageUrls" to imageUrls, "status" to status, "updatedAt" to now(),
            "versionNo" to (previous?.long("versionNo") ?: 0L) + 1,
            "publishedAt" to if (status == "published") firstPublishedAt ?: now() else null,
        )
        if (index == null) posts += post else posts[index] = post
        // An edit of a published post earns nothing more.
        if (status == "published" && firstPublishedAt == null) earnPoints(shop?.str("merchantId"), "post", post.str("postId")!!)
        return obj("postId" to post.str("postId"), "status" to status, "versionNo" to post.long("versionNo"))
    }

    private val postWriteKeys = setOf(
        "postType", "wantedVehicleModel", "wantedMileageLimit", "budgetMinWan", "budgetMaxWan", "wantedYearStart", "wantedYearEnd",
        "wantedEnergyType", "region", "personalVehicleModel", "personalRegistrationYear", "personalMileage", "personalExpectedPrice",
        "privacyAccepted",
    )

    // Messages
    // Accounts are imported into IM as the real backend does at sign-up, so any user can be written
    // to; the session is signed with the IM app's secret key, which the IM cloud checks at login.
    private fun tencentImSession(c: Call): JsonObject {
        val userId = requireUser(c)
        users.forEach { ImStore.registerUser(it.str("userId")!!, displayName(it).orEmpty(), it.str("avatarUrl").orEmpty()) }
        val expires = clock.instant() + imSessionLifetime
        return obj("sdkAppId" to imSdkAppId, "userId" to userId, "userSig" to ImStore.issueUserSig(imSdkAppId, userId, expires.epochSecond), "expiresAt" to format(expires))
    }

    // Merchant onboarding and membership

    private val vipLevelRules = seed.list("vipLevelRules")
    private val pointsLedger = seed.list("pointsLedger")
    private val merchantApplications = seed.list("merchantApplications")

    private fun applicationSummary(a: JsonObject) =
        JsonObject(a.pick("applicationId", "storeName", "storefrontPhotoUrl", "businessLicenseUrl", "status", "submittedAt", "reviewReason"))

    private fun currentMerchantStatus(c: Call): JsonObject {
        val userId = requireUser(c)
        val m = merchants.firstOrNull { it.str("userId") == userId }
        val service = merchantServices.firstOrNull { m != null && it.str("merchantId") == m.str("merchantId") }
        val history = merchantApplications.filter { it.str("userId") == userId }.sortedByDescending { it.str("submittedAt") }
        return obj(
            "merchantId" to m?.str("merchantId"),
            "serviceAccessState" to (service?.str("serviceAccessState") ?: if (history.any { it.str("status") == "pending" }) "pending_review" else "none"),
            "capabilityStatus" to service?.str("capabilityStatus"), "trialEndsAt" to service?.str("trialEndsAt"),
            "membershipEndsAt" to service?.str("membershipEndsAt"),
            "canPublishListing" to (service?.bool("canPublishListing") == true),
            "canUseAcquisitionTool" to (service?.bool("canUseAcquisitionTool") == true),
            "canCreatePost" to (service?.bool("canCreatePost") ?: true),
            "toolCodes" to (service?.get("toolCodes") ?: JsonArray(emptyList())),
            "pendingApplication" to history.firstOrNull { it.str("status") == "pending" }?.let(::applicationSummary),
            "applicationHistory" to history.map(::applicationSummary),
        )
    }

    // Newest first, each with the balance it left; the sum runs oldest to newest.
    private fun pointsLedgerOf(m: JsonObject): List<JsonObject> {
        var balance = BigDecimal.ZERO
        return pointsLedger.filter { it.str("merchantId") == m.str("merchantId") }.sortedByDescending { it.long("daysAgo") }.map { e ->
            balance += BigDecimal(e.str("appliedDelta"))
            JsonObject(e.pick("publicId", "sourceType", "appliedDelta", "reasonCode") + mapOf(
                "balanceAfter" to JsonPrimitive(balance.setScale(1).toPlainString()),
                "createdAt" to JsonPrimitive(e.str("createdAt") ?: format(clock.instant().minus(Duration.ofDays(e.long("daysAgo"))))),
            ))
        }.reversed()
    }

    // A shop's post, reply or listing earns its base points times the level's multiple, once; posts and
    // replies only what is left of the day's content cap, down to a row of 0.0 once it is reached.
    private fun earnPoints(merchantId: String?, sourceType: String, sourceId: String) {
        val m = merchants.firstOrNull { it.str("merchantId") == merchantId } ?: return
        if (pointsLedger.any { it.str("sourceType") == sourceType && it.str("sourceId") == sourceId }) return
        val rule = vipLevelRules.first { it.long("vipLevel") == m.long("vipLevel") }
        val points = BigDecimal(settings.getValue("pointsRules").jsonObject.str("${sourceType}BasePoints")) * BigDecimal(rule.str("contentMultiplier"))
        val left = BigDecimal(rule.str("dailyContentPointsCap")) - BigDecimal(merchantGrowth(m).str("todayContentPoints"))
        addPoints(m.str("merchantId")!!, sourceType, sourceId, "${sourceType}_published", if (sourceType == "listing") points else points.min(left).max(BigDecimal.ZERO))
    }

    // Seeded rows are dated by daysAgo; a new one carries its time and lists as today's, after them.
    private fun addPoints(merchantId: String, sourceType: String, sourceId: String, reasonCode: String, delta: BigDecimal) {
        pointsLedger += obj(
            "publicId" to "PL" + UUID.randomUUID().toString().take(8), "merchantId" to merchantId, "sourceType" to sourceType, "sourceId" to sourceId,
            "appliedDelta" to delta.setScale(1).toPlainString(), "reasonCode" to reasonCode, "createdAt" to now(),
        )
        // The level follows the points: the highest whose minPoints they reach, read by every answer that names it.
        val index = merchants.indexOfFirst { it.str("merchantId") == merchantId }
        val points = BigDecimal(merchantGrowth(merchants[index]).str("currentPoints"))
        merchants[index] = merchants[index].with("vipLevel" to vipLevelRules.last { BigDecimal(it.str("minPoints")) <= points }.long("vipLevel"))
    }

    private fun merchantGrowth(m: JsonObject): JsonObject {
        val ledger = pointsLedgerOf(m)
        val deltas = ledger.map { BigDecimal(it.str("appliedDelta")) }
        val level = m.long("vipLevel")
        val rule = vipLevelRules.first { it.long("vipLevel") == level }
        val today = ledger.filter { it.str("sourceType") in setOf("post", "reply") && it.str("createdAt")!!.take(10) == today().toString() }
        fun points(value: BigDecimal) = value.setScale(1).toPlainString()
        return JsonObject(settings.getValue("pointsRules").jsonObject + mapOf(
            "merchantId" to JsonPrimitive(m.str("merchantId")),
            "currentPoints" to JsonPrimitive(points(deltas.fold(BigDecimal.ZERO, BigDecimal::add))),
            "vipLevel" to JsonPrimitive(level),
            "totalEarnedPoints" to JsonPrimitive(points(deltas.filter { it.signum() > 0 }.fold(BigDecimal.ZERO, BigDecimal::add))),
            "totalReversedPoints" to JsonPrimitive(points(deltas.filter { it.signum() < 0 }.fold(BigDecimal.ZERO, BigDecimal::add).negate())),
            "todayContentPoints" to JsonPrimitive(points(today.map { BigDecimal(it.str("appliedDelta")) }.fold(BigDecimal.ZERO, BigDecimal::add))),
            "todayContentPointsCap" to rule.getValue("dailyContentPointsCap"),
            "currentLevelMinPoints" to rule.getValue("minPoints"),
            "nextLevelMinPoints" to (vipLevelRules.firstOrNull { it.long("vipLevel") == level + 1 }?.get("minPoints") ?: JsonNull),
            "levelRules" to JsonArray(vipLevelRules),
        ))
    }

    private fun merchantMembership(c: Call): JsonObject {
        val m = merchantOfUser(c)
        val service = merchantServices.first { it.str("merchantId") == m.str("merchantId") }
        fun status(endsAt: String?) = endsAt?.let { if (OffsetDateTime.parse(it).toInstant() > clock.instant()) "active" else "expired" }
        return obj(
            "merchantId" to m.str("merchantId"), "capabilityStatus" to service.str("capabilityStatus"),
            "trialStatus" to status(service.str("trialEndsAt")), "trialEndsAt" to service.str("trialEndsAt"),
            "membershipStatus" to status(service.str("membershipEndsAt")), "membershipEndsAt" to service.str("membershipEndsAt"),
        )
    }

    private fun uploadApplicationImage(c: Call): String {
        requireUser(c)
        val scene = c.q("scene") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少图片用途")
        val bytes = c.exchange.requestBody.readBytes()
        if (bytes.isEmpty()) throw ApiException(400, "VALIDATION_FAILED", "图片内容为空")
        val id = "$scene-" + UUID.randomUUID().toString().take(8)
        uploads[id] = Bytes(c.exchange.requestHeaders.getFirst("Content-Type") ?: "image/jpeg", bytes)
        return "${c.baseUrl}/uploads/$id"
    }

    private fun completeMerchantOnboarding(c: Call): JsonObject {
        val userId = requireUser(c)
        if (merchants.any { it.str("userId") == userId }) throw ApiException(409, "MERCHANT_EXISTS", "您已是商家，无需重复申请")
        if (merchantApplications.any { it.str("userId") == userId && it.str("status") == "pending" }) throw ApiException(409, "APPLICATION_PENDING", "您的申请正在审核中")
        val storeName = c.body.str("storeName")?.trim()?.takeIf(String::isNotEmpty) ?: throw ApiException(400, "VALIDATION_FAILED", "请填写店铺名称")
        val storefront = c.body.str("storefrontPhotoUrl")?.takeIf(String::isNotBlank) ?: throw ApiException(400, "VALIDATION_FAILED", "请上传门头照")
        val license = c.body.str("businessLicenseUrl")?.takeIf(String::isNotBlank) ?: throw ApiException(400, "VALIDATION_FAILED", "请上传营业执照")
        val id = "MA" + (merchantApplications.size + 1).toString().padStart(2, '0')
        merchantApplications += obj("applicationId" to id, "userId" to userId, "storeName" to storeName, "intro" to c.body.str("intro").orEmpty(),
            "storefrontPhotoUrl" to storefront, "businessLicenseUrl" to license, "status" to "pending", "submittedAt" to now(), "reviewReason" to null)
        return obj("applicationId" to id, "serviceAccessState" to "pending_review")
    }

    // Publish a listing
    private val vehicleLicenses = seed.list("vehicleLicenses")
    private val vinData = seed.list("vinData")

    private fun shopIdOf(c: Call) = shopOf(me(requireUser(c)))?.str("merchantId")
        ?: throw ApiException(403, "MERCHANT_REQUIRED", "请先开通商家身份")

    // The OCR stand-in: the photo's average colour picks the nearest seeded licence, if near enough.
    private fun recognizeVehicleLicense(c: Call): JsonObject {
        shopIdOf(c)
        val unreadable = ApiException(422, "LICENSE_UNRECOGNIZED", "未能识别行驶证，请重新拍摄")
        val image = runCatching { ImageIO.read(Base64.getDecoder().decode(c.body.str("imageBase64")).inputStream()) }.getOrNull() ?: throw unreadable
        var r = 0L; var g = 0L; var b = 0L
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val rgb = image.getRGB(x, y)
            r += rgb shr 16 and 0xFF; g += rgb shr 8 and 0xFF; b += rgb and 0xFF
        }
        val n = image.width.toLong() * image.height
        fun distance(hex: String): Long {
            val v = hex.removePrefix("#").toLong(16)
            return listOf((v shr 16 and 0xFF) - r / n, (v shr 8 and 0xFF) - g / n, (v and 0xFF) - b / n).sumOf { it * it }
        }
        val licence = vehicleLicenses.minByOrNull { distance(it.str("imageColor")!!) }?.takeIf { distance(it.str("imageColor")!!) < 40 * 40 } ?: throw unreadable
        val vin = licence.str("vin")!!
        val vehicle = vinData.firstOrNull { it.str("vin") == vin } ?: throw ApiException(404, "VIN_NOT_FOUND", "未查询到该车架号的车型信息")
        return obj(
            "license" to JsonObject(licence.pick("vin", "registerDate")),
            "vehicle" to JsonObject(vehicle.pick("vin", "brandName", "seriesName", "modelName", "vehicleModel", "modelYear") + mapOf(
                "resultId" to JsonPrimitive("vr-$vin"), "publicParametersJson" to JsonPrimitive(vehicle.getValue("parameters").toString()),
                "reused" to JsonPrimitive(false),
            )),
        )
    }

    private fun vinOccupation(c: Call): JsonObject {
        val shopId = shopIdOf(c)
        val vin = c.q("vin") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少车架号")
        val listing = listings.firstOrNull { it.str("vin") == vin && it.str("status") in setOf("on_sale", "reviewing") }
            ?: return obj("occupied" to false)
        return if (listing.str("merchantId") == shopId) obj("occupied" to true, "listingId" to listing.str("listingId"), "title" to listing.str("title"))
        else obj("occupied" to true)
    }

    private fun saveListingDraft(c: Call): JsonObject {
        val shopId = shopIdOf(c)
        val body = c.body
        fun text(key: String) = body.str(key)?.trim().orEmpty()
        val vin = text("vehicleResultId").removePrefix("vr-")
        val vehicle = vinData.firstOrNull { it.str("vin") == vin } ?: throw ApiException(400, "VALIDATION_FAILED", "请先识别行驶证")
        val price = text("priceWan").toBigDecimalOrNull() ?: throw ApiException(400, "VALIDATION_FAILED", "请填写正确的售价")
        if (text("conditionDescription").length !in 10..1500) throw ApiException(400, "VALIDATION_FAILED", "车况描述需为10-1500字")
        if (body.str("cityCode").isNullOrBlank()) throw ApiException(400, "VALIDATION_FAILED", "请选择车辆所在地区")
        val images = body.strings("vehicleImageUrls")
        if (images.size !in 3..20) throw ApiException(400, "VALIDATION_FAILED", "请上传3-20张车辆图片")
        val editing = body.str("editingListingId")
        val index = listings.indexOfFirst { it.str("listingId") == editing && it.str("merchantId") == shopId }
        if (editing != null && index < 0) throw ApiException(404, "LISTING_NOT_FOUND", "车源不存在")
        val id = editing ?: ("L" + UUID.randomUUID().toString().take(8))
        val listing = (listings.getOrNull(index) ?: obj("listingId" to id, "merchantId" to shopId)).with(
            "status" to "draft", "reviewStatus" to "draft", "vin" to vin, "title" to text("title"),
            "priceCent" to price.movePointRight(6).toLong(),
            "firstRegistrationMonth" to text("firstRegistrationMonth"), "mileageKm" to text("mileageKm").toLongOrNull(),
            "transferCount" to (text("transferCount").toIntOrNull() ?: 0), "addressDisplay" to body.str("addressDisplay"),
            "provinceCode" to body.str("provinceCode"), "cityCode" to body.str("cityCode"),
            "brandName" to vehicle.str("brandName"), "seriesName" to vehicle.str("seriesName"), "modelName" to vehicle.str("modelName"),
            "energyType" to text("energyType"), "transmissionType" to text("transmissionType"),
            "conditionDescription" to text("conditionDescription"), "configurationHighlights" to text("configurationHighlights"),
            // The public detail reads it: a listing with its configuration highlights is complete, as the seeded ones are.
            "dataCompleteness" to if (text("configurationHighlights").isEmpty()) "basic" else "complete",
            // Stored as the seeded listings are, which the public list and its filters read.
            "attributes" to JsonObject((body["vehicleAttributes"] as? JsonArray).orEmpty().associate { it.jsonObject.str("groupName").orEmpty() to it.jsonObject.getValue("values") }),
            "imageIds" to images, "inspectionReportUrl" to body.str("inspectionReportUrl"),
            "attachmentUrls" to body.strings("vehicleAttachmentUrls"), "updatedAt" to now(),
        )
        if (index >= 0) listings[index] = listing else listings += listing
        // The acquisition cost is kept as the listing's read-only cost record, as manage listings reads it.
        listingCosts.removeAll { it.str("listingId") == id && it.str("expensePurpose") == "收车成本" }
        text("acquisitionCostWan").toBigDecimalOrNull()?.let {
            listingCosts += obj("costId" to (listingCosts.maxOfOrNull { cost -> cost.long("costId") } ?: 0L) + 1, "listingId" to id,
                "expensePurpose" to "收车成本", "amountCent" to it.movePointRight(6).toLong(), "occurredAt" to now(), "updatedAt" to now())
        }
        return JsonObject(listing.pick("listingId", "status", "reviewStatus"))
    }

    private fun publishListing(c: Call): JsonObject {
        val shopId = shopIdOf(c)
        val index = listings.indexOfFirst { it.str("listingId") == c.params[0] && it.str("merchantId") == shopId }
        if (index < 0) throw ApiException(404, "LISTING_NOT_FOUND", "车源不存在")
        // A resubmitted listing waits for a new review; the old conclusion no longer applies.
        listings[index] = listings[index].with("status" to "reviewing", "reviewStatus" to "pending", "reviewConclusion" to null, "updatedAt" to now())
        return JsonObject(listings[index].pick("listingId", "status", "reviewStatus"))
    }

    /** The platform's review, which no app screen makes: every listing awaiting it is approved and goes on sale. */
    fun approvePendingListings() = listings.replaceAll {
        if (reviewStatus(it) != "pending") it
        else {
            // Only its first time on sale earns the listing's points.
            if (it.str("publishedAt") == null) earnPoints(it.str("merchantId"), "listing", it.str("listingId")!!)
            it.with("status" to "on_sale", "reviewStatus" to "approved", "publishedAt" to (it.str("publishedAt") ?: now()), "updatedAt" to now())
        }
    }

    // Manage listings
    private fun ownMerchantId(c: Call): String {
        val userId = requireUser(c)
        return merchants.firstOrNull { it.str("userId") == userId }?.str("merchantId")
            ?: throw ApiException(403, "MERCHANT_REQUIRED", "仅商家账号可以管理车源")
    }

    private fun ownListingIndex(c: Call): Int {
        val merchantId = ownMerchantId(c)
        return listings.indexOfFirst { it.str("listingId") == c.params[0] && it.str("merchantId") == merchantId }
            .takeIf { it >= 0 } ?: throw ApiException(404, "LISTING_NOT_FOUND", "车源不存在")
    }

    // Seeded public listings carry no review fields: they were approved.
    private fun reviewStatus(l: JsonObject) = l.str("reviewStatus") ?: "approved"

    private fun updatedAt(l: JsonObject) = l.str("updatedAt") ?: l.str("publishedAt").orEmpty()

    private fun costsOf(l: JsonObject) = listingCosts.filter { it.str("listingId") == l.str("listingId") }.sortedBy { it.str("occurredAt") }

    private fun merchantListingSummary(c: Call, l: JsonObject) = JsonObject(
        l.pick("listingId", "title", "priceCent", "status", "firstRegistrationMonth", "mileageKm", "provinceCode", "cityCode",
            "lastPriceChangedAt", "offSaleReason") + mapOf(
            "acquisitionCostCent" to acquisitionCost(l),
            "reviewStatus" to JsonPrimitive(reviewStatus(l)), "coverImageUrl" to JsonPrimitive(l.strings("imageIds").firstOrNull()),
            "viewCount" to JsonPrimitive(eventTotal(l, "detailViews")), "phoneContactClickCount" to JsonPrimitive(eventTotal(l, "phoneClicks")),
            "updatedAt" to JsonPrimitive(updatedAt(l)), "totalCostCent" to JsonPrimitive(costsOf(l).sumOf { it.long("amountCent") }),
        ),
    )

    private fun merchantListingDetail(c: Call, l: JsonObject): JsonObject {
        val m = merchant(l.str("merchantId")!!)
        val groups = vehicleAttributes.getValue("items").jsonArray.map { it.jsonObject }.associateBy { it.str("title") }
        return JsonObject(
            l.pick("listingId", "title", "priceCent", "status", "provinceCode", "cityCode", "firstRegistrationMonth", "mileageKm", "brandName",
                "seriesName", "modelName", "energyType", "transmissionType", "conditionDescription", "configurationHighlights",
                "reviewConclusion", "publishedAt", "priceDroppedAt", "vin", "transferCount", "inspectionReportUrl") + mapOf(
                "attachmentUrls" to json(l.strings("attachmentUrls")),
                "acquisitionCostCent" to acquisitionCost(l),
                // What the editor needs to resubmit without a new licence photo: the VIN's decoded result.
                "vehicleResultId" to JsonPrimitive(l.str("vin")?.let { "vr-$it" }),
                "publicParametersJson" to JsonPrimitive(vinData.firstOrNull { it.str("vin") == l.str("vin") }?.get("parameters")?.toString()),
                "reviewStatus" to JsonPrimitive(reviewStatus(l)), "updatedAt" to JsonPrimitive(updatedAt(l)),
                "hasVehicleParameters" to JsonPrimitive(l["parameters"] is JsonObject), "imageUrls" to json(l.strings("imageIds")),
                "displacement" to JsonPrimitive(l["displacementLiters"]?.jsonPrimitive?.doubleOrNull?.let { "${it}L" }),
                "inspected" to JsonPrimitive("inspected" in l.strings("labels")), "featured" to JsonPrimitive(l.bool("featured")),
                "vehicleAttributes" to JsonArray(l["attributes"]?.jsonObject.orEmpty().keys.map { group ->
                    obj("groupName" to group, "type" to if (groups[group]?.bool("isMultiSelect") == true) "multiple" else "single",
                        "isColor" to (groups[group]?.bool("isColor") == true), "values" to attributeValues(l, group))
                }),
                "merchantId" to JsonPrimitive(m.str("merchantId")), "merchantName" to JsonPrimitive(m.str("name")),
            ),
        )
    }

    // The acquisition cost is the listing's read-only cost record of that purpose.
    private fun acquisitionCost(l: JsonObject) = costsOf(l).firstOrNull { it.str("expensePurpose") == "收车成本" }?.get("amountCent") ?: JsonNull

    private fun writeResult(l: JsonObject) = obj("listingId" to l.str("listingId"), "status" to l.str("status"), "reviewStatus" to reviewStatus(l))

    // Whole 万元 to cents: digits with an optional fraction down to the cent, above zero.
    private fun wanToCent(text: String?): Long? = text?.trim()?.takeIf { it.matches(Regex("^\\d+(\\.\\d{1,6})?$")) }
        ?.let { BigDecimal(it).movePointRight(6).longValueExact() }?.takeIf { it > 0 }

    // Costs are frozen once the car has left the stock, so the profit figures stay fixed.
    private fun canModifyCosts(l: JsonObject) = l.str("status") != "sold" && l.str("status") != "scrapped"

    private fun costRecord(r: JsonObject) = JsonObject(r.pick("costId", "expensePurpose", "amountCent", "occurredAt", "updatedAt"))

    private fun costInput(c: Call, l: JsonObject): Pair<String, Long> {
        if (!canModifyCosts(l)) throw ApiException(409, "COSTS_LOCKED", "车源已成交或报废，成本不能再修改")
        val purpose = c.body.str("expensePurpose")?.takeIf { it in manualCostPurposes } ?: throw ApiException(400, "VALIDATION_FAILED", "请选择费用用途")
        val amount = c.body.str("amountYuan")?.trim()?.takeIf { it.matches(Regex("^\\d+(\\.\\d{1,2})?$")) }
            ?.let { BigDecimal(it).movePointRight(2).longValueExact() }?.takeIf { it > 0 } ?: throw ApiException(400, "VALIDATION_FAILED", "请输入正确的金额（元）")
        return purpose to amount
    }

    // Only costs the merchant entered can be changed; the acquisition cost comes from the listing itself.
    private fun manualCostIndex(c: Call): Int {
        val listingId = listings[ownListingIndex(c)].str("listingId")
        val index = listingCosts.indexOfFirst { it.str("listingId") == listingId && it.long("costId").toString() == c.params[1] }
            .takeIf { it >= 0 } ?: throw ApiException(404, "COST_NOT_FOUND", "成本记录不存在")
        if (listingCosts[index].str("expensePurpose") !in manualCostPurposes) throw ApiException(409, "COST_READ_ONLY", "该成本记录不能修改")
        return index
    }

    // A plain colour per image id, so each image is a real, decodable picture.
    private fun placeholderPng(name: String): Bytes {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(name.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.dispose()
        return Bytes("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    // Merchant tools

    // Seeded activity is dated in days before today, so the ranges find data whatever day it runs;
    // what the app does is added with its date.
    private val listingDailyStats = seed.list("listingDailyStats")
    private val listingDeals = seed.list("listingDeals")
    private val merchantServices = seed.list("merchantServices")
    private val vinLookups = HashMap<String, String>()

    private fun today() = clock.instant().atZone(shanghai).toLocalDate()

    private fun JsonObject.day() = str("date")?.let(LocalDate::parse) ?: today().minusDays(long("daysAgo"))

    // One buyer's or the merchant's action on a listing counts once today under [key] (detailViews, phoneClicks ...).
    private fun recordListingEvent(l: JsonObject, key: String) {
        listingDailyStats += obj("listingId" to l.str("listingId"), "date" to today().toString(), key to 1)
    }

    private fun eventTotal(l: JsonObject, key: String) = listingDailyStats.filter { it.str("listingId") == l.str("listingId") }.sumOf { it.long(key) }

    // A listing was acquired when its 收车成本 record was entered.
    private fun acquisitionsIn(own: Set<String>, range: ClosedRange<LocalDate>) = listingCosts.filter {
        it.str("expensePurpose") == "收车成本" && it.str("listingId") in own &&
            OffsetDateTime.parse(it.str("occurredAt")).atZoneSameInstant(shanghai).toLocalDate() in range
    }

    private fun statsRange(c: Call): ClosedRange<LocalDate> {
        val today = today()
        return when (c.q("range") ?: "today") {
            "today" -> today..today
            "week" -> today.minusDays(6)..today
            "month" -> today.minusDays(29)..today
            "custom" -> runCatching { LocalDate.parse(c.q("startDate"))..LocalDate.parse(c.q("endDate")) }.getOrNull()
                ?.takeUnless { it.isEmpty() } ?: throw ApiException(400, "VALIDATION_FAILED", "请选择有效的起止日期")
            else -> throw ApiException(400, "VALIDATION_FAILED", "统计区间无效")
        }
    }

    private fun merchantOfUser(c: Call): JsonObject {
        val userId = requireUser(c)
        return merchants.firstOrNull { it.str("userId") == userId } ?: throw ApiException(403, "MERCHANT_REQUIRED", "请先申请成为商家")
    }

    private fun merchantListingIds(m: JsonObject) =
        listings.filter { it.str("merchantId") == m.str("merchantId") }.mapNotNull { it.str("listingId") }.toSet()

    private fun merchantStatsOverview(c: Call): JsonObject {
        val m = merchantOfUser(c)
        val range = statsRange(c)
        val own = merchantListingIds(m)
        val daily = listingDailyStats.filter { it.str("listingId") in own }
        val inRange = daily.filter { it.day() in range }
        fun total(key: String) = inRange.sumOf { it.long(key) }
        val deals = listingDeals.filter { it.str("listingId") in own && it.day() in range }
        fun dated(o: JsonObject) = OffsetDateTime.parse(o.str("publishedAt")).atZoneSameInstant(shanghai).toLocalDate() in range
        val ownPosts = posts.filter { it.str("authorType") == "merchant" && it.str("authorId") == m.str("merchantId") }
        return obj(
            "startDate" to range.start.toString(), "endDate" to range.endInclusive.toString(),
            "activeListingCount" to onSale().count { it.str("merchantId") == m.str("merchantId") },
            "listingDetailCount" to daily.sumOf { it.long("detailViews") },
            "imContactCount" to total("imContacts"), "phoneContactClickCount" to total("phoneClicks"),
            "wechatContactClickCount" to total("wechatClicks"),
            "postPublishCount" to ownPosts.count(::dated),
            "postInteractionCount" to comments.count { cm -> ownPosts.any { it.str("postId") == cm.str("postId") } && dated(cm) },
            "shareActionCount" to total("shares"),
            "offlineSoldCount" to deals.size, "offlineDealAmountCent" to deals.sumOf { it.long("amountCent") },
            "listingFavoriteCount" to total("favorites"), "periodListingDetailCount" to total("detailViews"),
            "acquisitionCostTotalCent" to acquisitionsIn(own, range).sumOf { it.long("amountCent") },
        )
    }

    private fun merchantListingStats(c: Call): JsonObject {
        val m = merchantOfUser(c)
        val range = statsRange(c)
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val cities = regions.getValue("regions").jsonArray.map { it.jsonObject }
        val ranked = listings.filter { it.str("merchantId") == m.str("merchantId") }
            .map { l -> l to listingDailyStats.filter { it.str("listingId") == l.str("listingId") && it.day() in range } }
            .sortedByDescending { (_, rows) -> rows.sumOf { it.long("detailViews") } }
        return obj("items" to ranked.take(limit).map { (l, rows) ->
            fun total(key: String) = rows.sumOf { it.long(key) }
            JsonObject(l.pick("listingId", "title", "firstRegistrationMonth", "mileageKm", "status") + mapOf(
                "detailPv" to JsonPrimitive(total("detailViews")), "favoriteCount" to JsonPrimitive(total("favorites")),
                "phoneContactClickCount" to JsonPrimitive(total("phoneClicks")), "wechatContactClickCount" to JsonPrimitive(total("wechatClicks")),
                "imContactCount" to JsonPrimitive(total("imContacts")),
                "regionName" to JsonPrimitive(cities.firstOrNull { it.str("code") == l.str("cityCode") }?.str("name")),
            ))
        })
    }

    // A vehicle counts in the range it was acquired in, with all its costs and its sale.
    private fun merchantCostStatistics(c: Call): JsonObject {
        val m = merchantOfUser(c)
        val range = statsRange(c)
        val own = merchantListingIds(m)
        val acquired = acquisitionsIn(own, range)
        // The acquisition is counted apart from the costs that followed it.
        val costs = listingCosts.filter { cost -> cost.str("expensePurpose") != "收车成本" && acquired.any { it.str("listingId") == cost.str("listingId") } }
        val vehicles = acquired.map { a ->
            val l = listings.first { it.str("listingId") == a.str("listingId") }
            val cost = a.long("amountCent") + costs.filter { it.str("listingId") == a.str("listingId") }.sumOf { it.long("amountCent") }
            val income = listingDeals.firstOrNull { it.str("listingId") == a.str("listingId") }?.long("amountCent") ?: 0L
            obj("listingId" to l.str("listingId"), "title" to l.str("title"), "coverImageUrl" to null, "status" to l.str("status"),
                "costCent" to cost, "incomeCent" to income, "profitCent" to income - cost)
        }
        fun summary(status: String) = vehicles.filter { it.str("status") == status }.let { group ->
            obj("listingCount" to group.size, "costCent" to group.sumOf { it.long("costCent") },
                "incomeCent" to group.sumOf { it.long("incomeCent") }, "profitCent" to group.sumOf { it.long("profitCent") })
        }
        val acquisitionCent = acquired.sumOf { it.long("amountCent") }
        val subsequentCent = costs.sumOf { it.long("amountCent") }
        val composition = listOf("收车成本" to acquisitionCent) +
            costs.groupBy { it.str("expensePurpose") }.map { (purpose, group) -> purpose to group.sumOf { it.long("amountCent") } }
        return obj(
            "startDate" to range.start.toString(), "endDate" to range.endInclusive.toString(),
            "totalCostCent" to acquisitionCent + subsequentCent, "acquisitionCostCent" to acquisitionCent, "subsequentCostCent" to subsequentCent,
            "onSale" to summary("on_sale"), "sold" to summary("sold"),
            "composition" to composition.filter { it.second > 0 }.map { (purpose, amount) -> obj("expensePurpose" to purpose, "amountCent" to amount) },
            "vehicles" to vehicles,
        )
    }

    private fun lookupVehicleVin(c: Call): JsonObject {
        val m = merchantOfUser(c)
        val service = merchantServices.firstOrNull { it.str("merchantId") == m.str("merchantId") }
        if (service?.bool("canUseAcquisitionTool") != true) throw ApiException(403, "ACQUISITION_TOOL_UNAVAILABLE", "当前账号未开通收车工具")
        val vin = c.body.str("vin").orEmpty().trim().uppercase()
        if (!vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) throw ApiException(400, "VIN_INVALID", "请输入17位车架号（字母不含I、O、Q）")
        val record = vinData.firstOrNull { it.str("vin") == vin } ?: throw ApiException(404, "VIN_NOT_FOUND", "未查询到该车架号对应的车型")
        val reused = vin in vinLookups
        val resultId = vinLookups.getOrPut(vin) { "vin-${vinLookups.size + 1}" }
        return JsonObject(record.pick("vin", "brandName", "seriesName", "modelName", "vehicleModel", "modelYear") + mapOf(
            "resultId" to JsonPrimitive(resultId), "publicParametersJson" to JsonPrimitive(record.getValue("parameters").toString()), "reused" to JsonPrimitive(reused),
        ))
    }

    // Sold vehicles are priced by their deal, on-sale ones by their asking price; every word of the query must match.
    private fun similarListings(c: Call): JsonObject {
        val query = c.q("query") ?: throw ApiException(400, "VALIDATION_FAILED", "请输入车型")
        val status = c.q("status") ?: "sold"
        if (status != "sold" && status != "on_sale") throw ApiException(400, "VALIDATION_FAILED", "车源状态无效")
        val words = query.split(' ').filter(String::isNotBlank)
        fun similar(s: String) = listings.filter { l ->
            l.str("status") == s && words.all { w -> listOf("title", "brandName", "seriesName", "modelName").any { l.str(it).orEmpty().contains(w, ignoreCase = true) } }
        }.map { l ->
            val deal = listingDeals.firstOrNull { it.str("listingId") == l.str("listingId") }.takeIf { s == "sold" }
            JsonObject(l.pick("listingId", "title", "firstRegistrationMonth", "mileageKm", "cityCode") + mapOf(
                "imageUrl" to JsonNull,
                "amountCent" to JsonPrimitive(deal?.long("amountCent") ?: l.long("priceCent")),
                "occurredAt" to JsonPrimitive(deal?.day()?.toString() ?: l.str("publishedAt")?.take(10)),
            ))
        }.sortedByDescending { it.str("occurredAt") }
        val sold = similar("sold")
        val onSale = similar("on_sale")
        val page = page(c, if (status == "sold") sold else onSale, 20)
        return obj(
            "query" to query, "modelYear" to words.firstNotNullOfOrNull { Regex("^(\\d{4})").find(it)?.groupValues?.get(1)?.toInt() },
            "onSaleCount" to onSale.size, "soldCount" to sold.size,
            "onSale" to if (status == "on_sale") page.getValue("items") else JsonArray(emptyList()),
            "sold" to if (status == "sold") page.getValue("items") else JsonArray(emptyList()),
            "status" to status, "nextCursor" to page.getValue("nextCursor"), "hasMore" to page.getValue("hasMore"),
        )
    }

    private fun now() = format(clock.instant())

    private fun format(instant: Instant) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(shanghai).withNano(0))

    companion object {
        private val shanghai = ZoneId.of("Asia/Shanghai")
        private val accessTokenLifetime = Duration.ofHours(2)
        private val refreshTokenLifetime = Duration.ofDays(30)
        // A fixed SDKAppID, the same in every IM session answer, whereas Tencent IM assigns each
        // application its own.
        private const val imSdkAppId = 1400000001L
        private val imSessionLifetime = Duration.ofDays(7)
        private val smsCodeLifetime = Duration.ofMinutes(5)
        private val bindingChallengeLifetime = Duration.ofMinutes(10)
        private val random = java.security.SecureRandom()
        private val manualCostPurposes = setOf("检测", "维修", "清洁", "运输", "其他")

        fun load(path: String = System.getProperty("xccx.stub.seed") ?: "stubs/server/seed.json") =
            StubServer(Json.parseToJsonElement(File(path).readText()).jsonObject)
    }
}

private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }.toMutableList()
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.strings(key: String) = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
private fun JsonObject.pick(vararg keys: String) = keys.associateWith { this[it] ?: JsonNull }
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { it.first to json(it.second) })
private fun JsonObject.without(key: String) = JsonObject(this - key)
private fun JsonObject?.orEmpty() = this ?: JsonObject(emptyMap())

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::json))
    else -> error("not JSON: $value")
}
