package com.syteno.xinchengchexuan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.app.AgreementConsent
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppTokenPair
import com.syteno.xinchengchexuan.app.privacyPolicyAgreementType
import com.syteno.xinchengchexuan.app.userAgreementType
import com.syteno.xinchengchexuan.app.StoredAppSession
import com.syteno.xinchengchexuan.stubserver.StubServer
import com.tencent.imsdk.v2.ImStore
import com.tencent.mmkv.MMKV
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The host's part of a run, as a device and its backend would give it: the device keystore, the
 * backend (the in-process stub server, or the one -Dxccx.apiBaseUrl names) and the app's debug
 * base URL setting pointed at it. Ordered before the rule that launches the activity.
 */
class AppTestHost(
    private val signedInPhone: String? = null,
    private val firstLaunch: Boolean = false,
    private val acceptedAgreementVersion: String? = null,
) : ExternalResource() {
    var server: StubServer? = null
    lateinit var baseUrl: String

    override fun before() {
        AndroidKeyStoreProvider.install()
        // Robolectric's native graphics fill their JNI class cache on first use, unguarded; the app's
        // image loader decodes on several threads at once, so the first decode is made here, on one.
        ByteArrayOutputStream().also(::writePhoto).toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            .copyPixelsToBuffer(ByteBuffer.allocate(64 * 48 * 4))
        // A fresh IM cloud: its store outlives a test in the shared sandbox.
        ImStore.reset()
        baseUrl = System.getProperty("xccx.apiBaseUrl") ?: StubServer.load().start(0).also { server = it }.baseUrl
        MMKV.initialize(ApplicationProvider.getApplicationContext<Context>())
        writeDebugApiBaseUrl(baseUrl)
        // Past the first launch the privacy consent was given: to [acceptedAgreementVersion], or to
        // whatever the server serves.
        if (!firstLaunch) listOf(privacyPolicyAgreementType, userAgreementType).forEach {
            val consent = acceptedAgreementVersion?.let { version -> AgreementConsent(version, false) }
                ?: AgreementConsent(currentAgreementConsentVersion(), pendingServerVersion = true)
            AndroidAgreementConsentStore().write(it, consent)
        }
        signedInPhone?.let(::signIn)
    }

    /** Leaves a seeded user's session in the app's store, as an earlier launch's login would. */
    fun signIn(phone: String, password: String = "Xccx2025!") {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = AndroidAppSessionStore(context)
        val body = """{"phoneNumber":"$phone","password":"$password","platform":"android","deviceId":"${store.deviceId}","agreementsAccepted":true}"""
        val data = Json.parseToJsonElement(request("POST", "/api/auth/phone/login", body = body)).jsonObject.getValue("data")
        store.save(StoredAppSession.from(XccxJson.instance.decodeFromJsonElement(AppTokenPair.serializer(), data)))
    }

    /** Sends [intent] as the app's own UI would, for steps that pass through another area's screen. */
    fun dispatch(activity: MainActivity, intent: AppIntent) {
        val field = MainActivity::class.java.getDeclaredField("appIntentDispatcher").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(activity) as (AppIntent) -> Unit).invoke(intent)
    }

    // What another user's app sends to the backend.
    fun request(method: String, path: String, token: String? = null, body: String? = null): String =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            body?.let { text -> doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(text.toByteArray()) } }
            inputStream.reader().readText()
        }

    /** The access token of [phone] signed in on another device. */
    fun login(phone: String): String {
        val login = request("POST", "/api/auth/phone/login", body = """{"phoneNumber":"$phone","password":"Xccx2025!","platform":"android","deviceId":"other-$phone","agreementsAccepted":true}""")
        return Json.parseToJsonElement(login).jsonObject.getValue("data").jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    /** Has the shop signed in with [token] submit a car of [vin] for review under each title; the new listings' ids. */
    fun submitListings(token: String, titles: List<String>, vin: String = "LHGFC1620N8000101") = titles.map { title ->
        val draft = request("POST", "/api/merchant/listings/drafts", token, """{"vehicleResultId":"vr-$vin","title":"$title","priceWan":"15","firstRegistrationMonth":"2022-05","mileageKm":"25100","conditionDescription":"一手车，无事故无泡水。","provinceCode":"510000","cityCode":"510100","vehicleImageUrls":["a","b","c"]}""")
        Json.parseToJsonElement(draft).jsonObject.getValue("data").jsonObject.getValue("listingId").jsonPrimitive.content.also { request("POST", "/api/merchant/listings/$it/publish", token) }
    }

    override fun after() {
        server?.stop()
    }

    /** Lets the app's timers and network answers run until [condition] holds; a loaded machine may need the half minute. */
    fun advanceUntil(timeoutMillis: Long = 30_000, step: () -> Unit = {}, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            step()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** A small real photo, as a camera writes one. */
    fun writePhoto(out: OutputStream) {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 90, 30)) }.compress(Bitmap.CompressFormat.PNG, 100, out)
    }

    /**
     * The photo picker's answer: a real image file. Robolectric's content resolver serves registered
     * streams but no file descriptors, and ImageDecoder reads a content:// Uri through one, so a
     * picked content:// Uri would never decode (the app reports 图片处理失败 and uploads nothing).
     */
    fun pickedPhoto(name: String): Intent {
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "$name.png")
        file.outputStream().use(::writePhoto)
        return Intent().setData(Uri.fromFile(file))
    }

    /** Answers the activity [activity] started for a result, as the system picker or camera would. */
    fun answerStartedActivity(activity: Activity, data: Intent, step: () -> Unit, onStarted: (Intent) -> Unit = {}) {
        advanceUntil(step = step) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        onStarted(started.intent)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** A PNG of what the window shows, for a person to look at. */
    fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
