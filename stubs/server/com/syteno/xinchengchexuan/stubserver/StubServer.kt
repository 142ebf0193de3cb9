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
 */
package com.syteno.xinchengchexuan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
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
private class Png(val bytes: ByteArray)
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
    private val listingCosts = seed["listingCosts"]?.jsonArray?.map { it.jsonObject }.orEmpty().toMutableList()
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
            JsonObject(price + ("priceText" to JsonPrimitive(BigDecimal(price.long("priceCent")).movePointLeft(2).stripTrailingZeros().toPlainString() + "元")))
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

        // Publish a listing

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
                "dealPriceCent" to dealCent, "updatedAt" to now(),
                "offSaleReason" to if (dealCent != null) "已售出，成交价" + BigDecimal(dealCent).movePointLeft(6).stripTrailingZeros().toPlainString() + "万元" else reason,
            )
            writeResult(listings[index])
        },
        "POST /api/merchant/listings/{}/share-material" to { c ->
            val l = listings[ownListingIndex(c)]
            val channel = c.body.str("channel") ?: throw ApiException(400, "VALIDATION_FAILED", "请选择分享渠道")
            val url = "${c.baseUrl}/listings/${l.str("listingId")}"
            val facts = "上牌：${l.str("firstRegistrationMonth").orEmpty()}  里程：" + BigDecimal(l.long("mileageKm")).movePointLeft(4).stripTrailingZeros().toPlainString() + "万公里"
            obj(
                "listingId" to l.str("listingId"), "channel" to channel, "title" to l.str("title"), "publicUrl" to url,
                "content" to listOfNotNull(l.str("title"), "售价：" + BigDecimal(l.long("priceCent")).movePointLeft(6).stripTrailingZeros().toPlainString() + "万", facts, l.str("conditionDescription"), "了解详情：$url").joinToString("\n"),
                "imageUrls" to imageUrls(c, l), "inspectionReportUrl" to null, "attachmentUrls" to emptyList<String>(),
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
                is Png -> {
                    exchange.responseHeaders.add("Content-Type", "image/png")
                    exchange.sendResponseHeaders(200, out.bytes.size.toLong())
                    exchange.responseBody.write(out.bytes)
                    return
                }
                is Html -> {
                    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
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

    // Publish a listing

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

    private fun imageUrls(c: Call, l: JsonObject) = l.strings("imageIds").map { "${c.baseUrl}/media/$it.png" }

    private fun costsOf(l: JsonObject) = listingCosts.filter { it.str("listingId") == l.str("listingId") }.sortedBy { it.str("occurredAt") }

    private fun merchantListingSummary(c: Call, l: JsonObject) = JsonObject(
        l.pick("listingId", "title", "priceCent", "status", "firstRegistrationMonth", "mileageKm", "provinceCode", "cityCode",
            "lastPriceChangedAt", "offSaleReason") + mapOf(
            "acquisitionCostCent" to acquisitionCost(l),
            "reviewStatus" to JsonPrimitive(reviewStatus(l)), "coverImageUrl" to JsonPrimitive(imageUrls(c, l).firstOrNull()),
            "viewCount" to JsonPrimitive(l.long("viewCount")), "phoneContactClickCount" to JsonPrimitive(l.long("phoneContactClickCount")),
            "updatedAt" to JsonPrimitive(updatedAt(l)), "totalCostCent" to JsonPrimitive(costsOf(l).sumOf { it.long("amountCent") }),
        ),
    )

    private fun merchantListingDetail(c: Call, l: JsonObject): JsonObject {
        val m = merchant(l.str("merchantId")!!)
        val colorGroups = vehicleAttributes.getValue("items").jsonArray.map { it.jsonObject }.filter { it.bool("isColor") }.map { it.str("title") }
        return JsonObject(
            l.pick("listingId", "title", "priceCent", "status", "provinceCode", "cityCode", "firstRegistrationMonth", "mileageKm", "brandName",
                "seriesName", "modelName", "energyType", "transmissionType", "conditionDescription", "configurationHighlights",
                "reviewConclusion", "publishedAt", "priceDroppedAt") + mapOf(
                "acquisitionCostCent" to acquisitionCost(l),
                "reviewStatus" to JsonPrimitive(reviewStatus(l)), "updatedAt" to JsonPrimitive(updatedAt(l)),
                "hasVehicleParameters" to JsonPrimitive(l["parameters"] is JsonObject), "imageUrls" to json(imageUrls(c, l)),
                "displacement" to JsonPrimitive(l["displacementLiters"]?.jsonPrimitive?.doubleOrNull?.let { "${it}L" }),
                "inspected" to JsonPrimitive("inspected" in l.strings("labels")), "featured" to JsonPrimitive(l.bool("featured")),
                "vehicleAttributes" to JsonArray(l["attributes"]?.jsonObject.orEmpty().map { (group, value) ->
                    obj("groupName" to group, "type" to "single", "isColor" to (group in colorGroups), "values" to listOf(value.jsonPrimitive.content))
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
    private fun placeholderPng(name: String): Png {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(name.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.dispose()
        return Png(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    // Merchant tools

    private fun now() = format(clock.instant())

    private fun format(instant: Instant) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(shanghai).withNano(0))

    companion object {
        private val shanghai = ZoneId.of("Asia/Shanghai")
        private val accessTokenLifetime = Duration.ofHours(2)
        private val refreshTokenLifetime = Duration.ofDays(30)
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
