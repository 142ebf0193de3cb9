package com.syteno.xinchengchexuan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.stubserver.StubServer
import com.tencent.mmkv.MMKV
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration

/**
 * The host's part of a run, as a device and its backend would give it: the device keystore, the
 * backend (the in-process stub server, or the one -Dxccx.apiBaseUrl names) and the app's debug
 * base URL setting pointed at it. Ordered before the rule that launches the activity.
 */
class AppTestHost : ExternalResource() {
    var server: StubServer? = null
    lateinit var baseUrl: String

    override fun before() {
        AndroidKeyStoreProvider.install()
        baseUrl = System.getProperty("xccx.apiBaseUrl") ?: StubServer.load().start(0).also { server = it }.baseUrl
        MMKV.initialize(ApplicationProvider.getApplicationContext<Context>())
        writeDebugApiBaseUrl(baseUrl)
    }

    override fun after() {
        server?.stop()
    }

    /** Lets the app's timers and network answers run until [condition] holds. */
    fun advanceUntil(timeoutMillis: Long = 15_000, step: () -> Unit = {}, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            step()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** A PNG of what the window shows, for a person to look at. */
    fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
