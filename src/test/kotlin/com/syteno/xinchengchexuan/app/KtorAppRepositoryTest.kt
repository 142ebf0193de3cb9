/*
 * Runs KtorAppRepository against a StubServer that is loaded and started for each test instance.
 * The tests check that its calls return the stub's listings, posts and agreements. They also check
 * that a server error becomes a RepositoryResult.Failure with the server's code and message, and
 * that an expired token is refreshed. The server, the in-memory session store and the repository
 * are fields built fresh for each test, and tearDown closes the repository and then stops the
 * server. The data() helper turns a Failure into an AssertionError carrying its text, so a test
 * can read the Success payload directly.
 */
package com.syteno.xinchengchexuan.app

import android.app.Application
import com.syteno.xinchengchexuan.model.ApiSuccess
import com.syteno.xinchengchexuan.stubserver.StubServer
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URL
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric because logAppNetwork writes through android.util.Log; the app's own start-up is not needed.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KtorAppRepositoryTest {
    /**
     * The repository and the agreement URL check both take the address from server.baseUrl, so no
     * test names a fixed host or port.
     */
    private val server = StubServer.load().start(0)
    private val sessionStore = MemorySessionStore()
    /**
     * The repository shares sessionStore with the test, so a session it writes during a token
     * refresh can be read back through sessionStore.read().
     */
    private val repository = KtorAppRepository(server.baseUrl, sessionStore)

    @After
    fun tearDown() {
        repository.close()
        server.stop()
    }

    @Test
    fun featuredListingsAreTheSeededOnesOfTheCity() = runBlocking<Unit> {
        val page = repository.getFeaturedListings(cityCode = "510100").data()
        // The list is compared in order, so these three ids must come back exactly as L1007,
        // L1003, L1001 for city 510100, not just as the same set.
        assertEquals(listOf("L1007", "L1003", "L1001"), page.items.map { it.listingId })
        assertEquals("16.98万", page.items.last().priceText)
        assertEquals("成都锦城车行", page.items.last().merchant.name)
    }

    @Test
    fun listingDetailComesWithItsSummary() = runBlocking<Unit> {
        val detail = repository.getListingDetail("L1003", ListingDetailSource.HOME).data()
        assertEquals("比亚迪 汉EV 2022款 创世版 610KM四驱尊享型", detail.listing.title)
        assertEquals("energy_electric", detail.energyType)
        assertTrue(detail.hasVehicleParameters)
    }

    @Test
    fun postsAreNewestFirstWithTheirAuthors() = runBlocking<Unit> {
        val page = repository.getPosts().data()
        assertEquals(listOf("P01", "P02", "P03", "P04", "P05", "P06"), page.items.map { it.postId }.take(6))
        val tips = page.items.first { it.postId == "P05" }
        assertEquals("车友小李", tips.author.name)
        assertEquals(7L, tips.commentCount)
    }

    @Test
    fun agreementsLinkToTheirPages() = runBlocking<Unit> {
        val agreements = repository.getAgreements().data().agreements
        assertEquals(listOf("user_agreement", "privacy_policy", "listing_publish_rules"), agreements.map { it.type })
        assertEquals("${server.baseUrl}/initial-agreements/user-agreement", agreements[0].contentUrl)
        // The page is fetched over a plain URL connection, which shows that the link resolves on
        // the stub server and serves the agreement's HTML.
        assertTrue(URL(agreements[0].contentUrl).readText().contains("<h1>用户协议</h1>"))
    }

    @Test
    fun unknownIdFailsWithTheServersMessage() = runBlocking<Unit> {
        // The cast throws if the call succeeds, so an unexpected Success fails the test here.
        val failure = repository.getListingDetail("L9999") as RepositoryResult.Failure
        assertEquals("LISTING_NOT_FOUND", failure.code)
        assertEquals("车源不存在或已下架", failure.message)
        // orEmpty makes a null requestId fail the startsWith check instead of throwing a
        // NullPointerException.
        assertTrue(failure.requestId.orEmpty().startsWith("req-"))
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRepeated() = runBlocking<Unit> {
        val pair = login()
        sessionStore.save(StoredAppSession.from(pair))
        // Moving the server's clock three hours ahead makes the access token from login count as
        // expired there, so the next authenticated call is rejected and the repository has to
        // refresh.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(3))

        // data() throws unless the final result is a Success, so getting past this line shows the
        // call was repeated after the refresh.
        repository.getAgreements(accessToken = pair.accessToken, privacyPolicyVersion = "2025.10").data()

        val refreshed = sessionStore.read()!!
        // The store now holds a different access token, which the repository saved during the
        // refresh.
        assertNotEquals(pair.accessToken, refreshed.accessToken)
        // The refresh used up the old refresh token.
        val reuse = repository.refreshAppToken(pair.refreshToken, sessionStore.deviceId) as RepositoryResult.Failure
        assertEquals("AUTH_REFRESH_INVALID", reuse.code)
    }

    /**
     * Logs in with its own client rather than through the repository, so the test holds the
     * original token pair to compare and reuse; use closes that client afterwards.
     */
    private suspend fun login(): AppTokenPair = createAppHttpClient().use { client ->
        client.post("${server.baseUrl}/api/auth/phone/login") {
            contentType(ContentType.Application.Json)
            // The same deviceId is sent here and later to refreshAppToken, so both requests come
            // from the one device.
            setBody(PhoneLoginPayload("13800000001", "Xccx2025!", "android", sessionStore.deviceId, agreementsAccepted = true))
        }.body<ApiSuccess<AppTokenPair>>().data
    }

    private fun <T> RepositoryResult<T>.data(): T = when (this) {
        is RepositoryResult.Success -> data
        is RepositoryResult.Failure -> throw AssertionError(toString())
    }

    /**
     * Keeps at most one session in memory: save overwrites it, clear sets it to null, and deviceId
     * never changes.
     */
    private class MemorySessionStore : AppSessionStore {
        private var session: StoredAppSession? = null
        override val deviceId = "test-device"
        override fun read() = session
        override fun save(session: StoredAppSession) {
            this.session = session
        }
        override fun clear() {
            session = null
        }
    }
}
