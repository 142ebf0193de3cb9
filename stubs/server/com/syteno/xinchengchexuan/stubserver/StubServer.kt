/*
 * Stands in for the app's backend (defaultApiBaseUrl() is a placeholder host that can't be reached
 * here). Data lives in memory, seeded from stubs/server/seed.json; every answer is computed from that
 * data and the request, and writes are seen by later reads. Standalone: only kotlinx-serialization.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=com.syteno.xinchengchexuan.stubserver.StubServerKt
 *        -Dxccx.stub.port=20520   (port 0 = any free port; tests use StubServer.load().start(0))
 * Binds 127.0.0.1 only. Seed file: -Dxccx.stub.seed=<path> (default stubs/server/seed.json).
 *
 * Envelope: 2xx {"requestId","data"}; otherwise {"requestId","error":{"code","message","retryable"}};
 * 204 and 304 have no body. Every answer carries X-Request-Id. Auth: "Authorization: Bearer <token>";
 * an expired access token gets 401 AUTH_TOKEN_EXPIRED. Cursors are opaque page positions.
 *
 *  GET  /api/app/update?platform&versionName&versionCode   checkForUpdate
 *  GET  /api/regions?version                               (304 when version is current)
 *  GET  /api/vehicle-attributes?version                    (304 when version is current)
 *  GET  /api/listings?cursor&cityCode&<ListingSearchFilters fields>&attribute.<group>=v&field.<k>=v
 *  GET  /api/listings/featured?cityCode&cursor
 *  GET  /api/listings/filters
 *  GET  /api/listings/{id}?source
 *  GET  /api/listings/{id}/parameters
 *  GET  /api/users/{id}?cursor                             profile + posts page
 *  GET  /api/merchants/{id}?cursor                         profile + listings page
 *  GET  /api/merchants/{id}/posts?cursor
 *  GET  /api/posts?cursor
 *  GET  /api/posts/search?query&cursor
 *  GET  /api/posts/{id}                                    counts one view
 *  GET  /api/posts/{id}/comments?cursor&limit&sort=latest|hot
 *  GET  /api/agreements?privacyPolicyVersion&userAgreementVersion   token optional; records acceptance
 *  GET  /api/membership/price
 *  POST /api/auth/phone/login   {phoneNumber,password,platform,deviceId,agreementsAccepted} -> token pair
 *  POST /api/auth/refresh       {refreshToken,deviceId} -> new token pair (the old refresh token dies)
 *  GET  /initial-agreements/{slug}                         HTML page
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
 */
package com.syteno.xinchengchexuan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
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
private class Image(val bytes: ByteArray, val contentType: String)
private object NotModified

private class Token(val userId: String, val deviceId: String, val expiresAt: Instant, val refresh: Boolean)

private class Call(val exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, List<String>> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter(String::isNotEmpty)
        .map { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
        .groupBy({ it.first }, { it.second })
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { throw ApiException(400, "VALIDATION_FAILED", "请求内容格式错误") }
    }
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
    private val tokens = HashMap<String, Token>()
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
        "GET /api/listings/{}" to { c -> listingDetail(listing(c.params[0])) },
        "GET /api/listings/{}/parameters" to { c ->
            val parameters = listing(c.params[0])["parameters"] as? JsonObject
            obj("hasParameters" to (parameters != null), "groups" to (parameters ?: JsonObject(emptyMap())), "disclaimer" to settings.str("parameterDisclaimer"))
        },
        "GET /api/users/{}" to ::userProfile,
        "GET /api/merchants/{}" to ::merchantProfile,
        "GET /api/merchants/{}/posts" to { c -> page(c, postsBy("merchant", merchant(c.params[0]).str("merchantId")), 10) },
        "GET /api/posts" to { c -> page(c, published().map(::publicPost), 10) },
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

        // Account

        // Profile

        // Find a car

        // Community

        // Messages

        // Merchant onboarding and membership
        "GET /api/merchant/status" to ::currentMerchantStatus,
        "GET /api/merchant/growth" to { c -> merchantGrowth(merchantOfUser(c)) },
        "GET /api/merchant/points-ledger" to { c -> page(c, pointsLedgerOf(merchantOfUser(c)), 20) },
        "GET /api/merchant/membership" to ::merchantMembership,
        "POST /api/merchant/application-images" to ::uploadApplicationImage,
        "GET /uploads/{}" to { c -> uploads[c.params[0]] ?: throw ApiException(404, "NOT_FOUND", "图片不存在") },
        "POST /api/merchant/onboarding" to ::completeMerchantOnboarding,

        // Publish a listing

        // Manage listings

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
                is Html -> {
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                    200 to out.text
                }
                is Image -> {
                    exchange.responseHeaders.add("Content-Type", out.contentType)
                    exchange.sendResponseHeaders(200, out.bytes.size.toLong())
                    exchange.responseBody.write(out.bytes)
                    return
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

    private fun page(c: Call, items: List<JsonElement>, size: Int): JsonObject {
        val from = c.q("cursor")?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw ApiException(400, "INVALID_CURSOR", "分页参数无效") } ?: 0
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: size
        val slice = items.drop(from).take(limit)
        val hasMore = from + slice.size < items.size
        return obj("items" to slice, "nextCursor" to if (hasMore) "${from + slice.size}" else null, "hasMore" to hasMore, "queryTime" to now(), "serverTime" to now())
    }

    // Offset paging for the account lists (follows, favourites, my posts...).
    private fun offsetPage(c: Call, items: List<JsonElement>): JsonObject {
        val offset = c.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        return obj("items" to items.drop(offset).take(limit), "hasMore" to (offset + limit < items.size))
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

    private fun onSale() = listings.filter { it.str("status") == "on_sale" }.sortedByDescending { it.str("publishedAt") }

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
                    key.startsWith("attribute.") -> l["attributes"]?.jsonObject?.str(key.removePrefix("attribute.")) in values
                    key.startsWith("field.") -> l.str(key.removePrefix("field.")) in values
                    else -> true
                }
            } &&
            range("PriceWan", l.long("priceCent") / 1_000_000.0) &&
            range("RegistrationYear", year) &&
            range("AgeYears", year?.let { thisYear - it }) &&
            range("MileageWanKm", l["mileageKm"]?.jsonPrimitive?.doubleOrNull?.div(10_000)) &&
            range("DisplacementLiters", l["displacementLiters"]?.jsonPrimitive?.doubleOrNull)
    }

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
        l.pick("energyType", "transmissionType", "conditionDescription", "configurationHighlights", "dataCompleteness") + mapOf(
            "listing" to listingSummary(l),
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

    private fun published() = posts.sortedByDescending { it.str("publishedAt") }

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
        val top = comments.filter { it.str("postId") == postId && it.str("parentId") == null }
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
        if (!c.body.bool("agreementsAccepted")) throw ApiException(400, "AGREEMENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        val deviceId = c.body.str("deviceId") ?: throw ApiException(400, "VALIDATION_FAILED", "缺少设备标识")
        return issueTokens(user.str("userId")!!, deviceId)
    }

    private fun refresh(c: Call): JsonObject {
        val key = c.body.str("refreshToken")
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
        tokens[access] = Token(userId, deviceId, accessExpires, refresh = false)
        tokens[refresh] = Token(userId, deviceId, refreshExpires, refresh = true)
        return obj("accessToken" to access, "accessTokenExpiresAt" to format(accessExpires), "refreshToken" to refresh, "refreshTokenExpiresAt" to format(refreshExpires))
    }

    private fun requireUser(c: Call): String {
        val token = c.bearer?.let(tokens::get)?.takeUnless { it.refresh }
            ?: throw ApiException(401, if (c.bearer == null) "AUTH_REQUIRED" else "AUTH_TOKEN_INVALID", "请先登录")
        if (token.expiresAt <= clock.instant()) throw ApiException(401, "AUTH_TOKEN_EXPIRED", "登录已过期，请重新登录")
        return token.userId
    }

    // Public reads personalise (isFollowing, isLiked) only for a valid token and never fail on one.
    private fun viewerId(c: Call): String? = runCatching { requireUser(c) }.getOrNull()

    // App shell

    // Account

    // Profile

    // Find a car

    // Community

    // Messages

    // Merchant onboarding and membership

    private val vipLevelRules = seed.list("vipLevelRules")
    private val pointsLedger = seed.list("pointsLedger")
    private val merchantApplications = seed.list("merchantApplications")
    private val uploads = HashMap<String, Image>()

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
                "createdAt" to JsonPrimitive(format(clock.instant().minus(Duration.ofDays(e.long("daysAgo"))))),
            ))
        }.reversed()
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
        uploads[id] = Image(bytes, c.exchange.requestHeaders.getFirst("Content-Type") ?: "image/jpeg")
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

    // Manage listings

    // Merchant tools

    // Seeded activity is dated in days before today, so the ranges find data whatever day it runs.
    private val listingDailyStats = seed.list("listingDailyStats")
    private val listingAcquisitions = seed.list("listingAcquisitions")
    private val listingCosts = seed.list("listingCosts")
    private val listingDeals = seed.list("listingDeals")
    private val merchantServices = seed.list("merchantServices")
    private val vinRecords = seed.list("vinRecords")
    private val vinLookups = HashMap<String, String>()

    private fun today() = clock.instant().atZone(shanghai).toLocalDate()

    private fun JsonObject.day() = today().minusDays(long("daysAgo"))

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
            "acquisitionCostTotalCent" to listingAcquisitions.filter { it.str("listingId") in own && it.day() in range }.sumOf { it.long("amountCent") },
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
        val acquired = listingAcquisitions.filter { it.str("listingId") in own && it.day() in range }
        val costs = listingCosts.filter { cost -> acquired.any { it.str("listingId") == cost.str("listingId") } }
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
        val record = vinRecords.firstOrNull { it.str("vin") == vin } ?: throw ApiException(404, "VIN_NOT_FOUND", "未查询到该车架号对应的车型")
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
            JsonObject(l.pick("title", "firstRegistrationMonth", "mileageKm", "cityCode") + mapOf(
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
