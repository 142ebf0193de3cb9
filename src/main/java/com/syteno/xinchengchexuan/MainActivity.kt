/*
 * Hosts the Compose App on Android, handing it the platform adapters and keeping its own copies of
 * the app's current route, back-stack state and intent dispatcher. The app refreshes those copies
 * through onWillProcessIntent. System back presses and push-notification routes are turned into
 * AppIntents through that dispatcher. A push route waits in pendingPushRoute until the dispatcher
 * exists and the app has moved past Splash. The file also holds shared share-poster constants and
 * expandAndroidVersionCode.
 */
package com.syteno.xinchengchexuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.tencent.mmkv.MMKV
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.TencentImClient

/**
 * The base year and suffix length are used only by expandAndroidVersionCode.
 */
private const val androidVersionCodeBaseYear = 2026
private const val androidVersionCodeSuffixLength = 8
internal const val douyinPackageName = "com.ss.android.ugc.aweme"
internal const val notificationPermissionPreferencesName = "notification-permission"
private const val notificationPermissionPromptAtKey = "last-prompt-at-millis"
/**
 * onRequestPermissionsResult compares the request code with this value before it refreshes the
 * notification-permission state.
 */
private const val notificationPermissionRequestCode = 401
internal const val notificationPermissionRequestedKey = "permission-requested"
internal const val shareJpegQuality = 92
internal const val shareNetworkTimeoutMillis = 20_000
internal const val sharePosterColumnCount = 3
internal const val sharePosterJpegQuality = 86
internal const val sharePosterMaximumHeightPixels = 30_000
internal const val sharePosterMaximumPixelCount = 16_000_000.0
internal const val sharePosterMaximumWidthPixels = 1080
internal const val sharePosterSeparatorWidthRatio = 0.008
internal const val shareWatermarkTextScale = 0.035f
internal const val xiaohongshuPackageName = "com.xingin.xhs"
/**
 * A single Paint with anti-aliasing and bitmap filtering on, shared at file level rather than
 * created per drawing.
 */
internal val sharePosterBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

class MainActivity : AppCompatActivity() {

    companion object {
        const val NOTIFICATION_EXT_EXTRA = "ext"
    }

    private val appExitHandler by lazy { AndroidAppExitHandler(this) }
    private val doubleBackExitIntervalMillis = 2_000L
    // Tracks the time of the first back press on the FindCarHome root, so a second press within
    // 2000 ms exits.
    private val doubleBackExitState = AndroidDoubleBackExitState(doubleBackExitIntervalMillis)
    // These four fields copy the app state from the last onWillProcessIntent call and stay null or
    // false until the first one.
    private var currentAppRoute: AppRoute? = null
    private var hasNavigationBackStack = false
    private var appIntentDispatcher: ((AppIntent) -> Unit)? = null
    // Holds only the most recent push route, so a newer notification replaces one that has not yet
    // been dispatched.
    private var pendingPushRoute: AppRoute? = null
    private lateinit var wechatLoginLauncher: AndroidWechatLoginLauncher
    private lateinit var avatarImagePicker: AndroidAvatarImagePicker
    private lateinit var salespersonQrScanner: AndroidSalespersonQrScanner
    private lateinit var sessionStore: AndroidAppSessionStore

    // The callback is always enabled, so the system never handles back by itself. Splash ignores
    // the press. FindCarHome with no back stack uses the double-press exit. Every other case
    // clears the exit timer and sends Back, which does nothing while the dispatcher is still null.
    private val systemBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when (currentAppRoute) {
                AppRoute.Splash -> Unit
                AppRoute.FindCarHome -> when {
                    hasNavigationBackStack -> {
                        doubleBackExitState.reset()
                        appIntentDispatcher?.invoke(AppIntent.Back)
                    }
                    else -> handleFindCarHomeBackPressed()
                }
                else -> {
                    doubleBackExitState.reset()
                    appIntentDispatcher?.invoke(AppIntent.Back)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as XinchengApplication
        application.setNotificationClickHandler { notificationExt ->
            val route = TencentPushNotificationRoute.fromExt(notificationExt)
            if (route != null) {
                runOnUiThread { enqueuePushRoute(route) }
            }
        }
        // The launch intent's extra is read first, then any ext the application held back. If both
        // give a route, the later one replaces the earlier.
        TencentPushNotificationRoute.fromExt(intent.getStringExtra(NOTIFICATION_EXT_EXTRA))?.let(::enqueuePushRoute)
        application.consumePendingNotificationExt()
            ?.let(TencentPushNotificationRoute::fromExt)
            ?.let(::enqueuePushRoute)
        onBackPressedDispatcher.addCallback(this, systemBackPressedCallback)
        // MMKV is initialized before the store adapters below are constructed and before
        // setContent.
        MMKV.initialize(applicationContext)
        TencentImClient.configure(
            applicationContext,
            "TENCENT_IM_KEY_PLACEHOLDER"
        )
        wechatLoginLauncher = AndroidWechatLoginLauncher(applicationContext)
        avatarImagePicker = AndroidAvatarImagePicker(this)
        salespersonQrScanner = AndroidSalespersonQrScanner(this)
        sessionStore = AndroidAppSessionStore(applicationContext)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.WHITE,
                Color.WHITE
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.WHITE,
                Color.WHITE
            )
        )
        // The status bar starts hidden, matching Splash. onWillProcessIntent later shows or hides
        // it per route.
        WindowCompat.getInsetsController(window, window.decorView).hide(
            WindowInsetsCompat.Type.statusBars()
        )
        // isNavigationBarContrastEnforced only exists from API 29, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent {
            App(
                wechatLoginLauncher = wechatLoginLauncher,
                avatarImagePicker = avatarImagePicker,
                salespersonQrScanner = salespersonQrScanner,
                sessionStore = sessionStore,
                appRuntimeInfo = AndroidAppRuntimeInfo(this),
                regionCacheStore = AndroidRegionCacheStore(applicationContext),
                vehicleAttributeCacheStore = AndroidVehicleAttributeCacheStore(applicationContext),
                agreementConsentStore = AndroidAgreementConsentStore(),
                externalWebPageLauncher = AndroidInAppWebContentLauncher(applicationContext),
                appExitHandler = appExitHandler,
                useReleaseApiBaseUrl = false,
                onWillProcessIntent = remember(this) {
                    { state, onIntent ->
                        currentAppRoute = state.route
                        hasNavigationBackStack = state.backStack.isNotEmpty()
                        appIntentDispatcher = onIntent
                        // The first state update, and any move off Splash, is when a route held
                        // back earlier can finally go out.
                        dispatchPendingPushRoute()
                        WindowCompat.getInsetsController(window, window.decorView).apply {
                            if (state.route == AppRoute.Splash) {
                                hide(WindowInsetsCompat.Type.statusBars())
                            } else {
                                show(WindowInsetsCompat.Type.statusBars())
                            }
                        }
                        // Leaving the FindCarHome root, or pushing onto it, clears the pending
                        // first press, so an earlier press cannot count toward exit.
                        if (state.route != AppRoute.FindCarHome || state.backStack.isNotEmpty()) {
                            doubleBackExitState.reset()
                        }
                    }
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the original
        // launch intent.
        setIntent(intent)
        TencentPushNotificationRoute.fromExt(intent.getStringExtra(NOTIFICATION_EXT_EXTRA))?.let(::enqueuePushRoute)
    }

    override fun onDestroy() {
        (application as? XinchengApplication)?.clearNotificationClickHandler()
        wechatLoginLauncher.close()
        avatarImagePicker.close()
        salespersonQrScanner.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The permission can change while the activity is not in front, for example in system
        // settings, so it is re-checked on every resume.
        appIntentDispatcher?.invoke(AppIntent.RefreshNotificationPermission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == notificationPermissionRequestCode) {
            appIntentDispatcher?.invoke(AppIntent.RefreshNotificationPermission)
        }
    }

    override fun onStop() {
        // A press before the activity stops and one after it returns therefore never pair up into
        // an exit.
        doubleBackExitState.reset()
        super.onStop()
    }

    private fun handleFindCarHomeBackPressed() {
        // elapsedRealtime is monotonic, so changing the wall clock cannot make the interval
        // wrongly pass or fail.
        if (doubleBackExitState.shouldExit(SystemClock.elapsedRealtime())) {
            appExitHandler.exit()
        } else {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun enqueuePushRoute(route: AppRoute) {
        pendingPushRoute = route
        dispatchPendingPushRoute()
    }

    // The route stays pending while the current route is unknown or Splash, or while there is no
    // dispatcher. If the app is already on the target route, the route is dropped without
    // navigating.
    private fun dispatchPendingPushRoute() {
        val route = pendingPushRoute ?: return
        val currentRoute = currentAppRoute ?: return
        if (currentRoute == AppRoute.Splash) {
            return
        }
        val onIntent = appIntentDispatcher ?: return
        if (route == currentRoute) {
            pendingPushRoute = null
            return
        }
        // It is cleared before Navigate is sent. If that call leads straight back into
        // onWillProcessIntent, nothing is pending and the route is not sent twice.
        pendingPushRoute = null
        onIntent(AppIntent.Navigate(route))
    }
}

/**
 * Expands an encoded version code: the leading digits are an offset from the base year and
 * the last digits are kept as they are. Returns the input unchanged if it cannot be expanded.
 */
internal fun expandAndroidVersionCode(encodedVersionCode: Long): Long {
    // Zero and negative codes are returned as they are. For example, 100012345 splits into prefix
    // "1" and suffix "00012345", giving 202700012345. Input 12345 pads to suffix "00012345" with
    // prefix "0", giving 202600012345.
    if (encodedVersionCode <= 0L) {
        return encodedVersionCode
    }
    // If toInt or toLong throws on a prefix or result too large, runCatching returns the input.
    return runCatching {
        val digits = encodedVersionCode.toString()
        val suffix = digits.takeLast(androidVersionCodeSuffixLength).padStart(androidVersionCodeSuffixLength, '0')
        val prefix = digits.dropLast(androidVersionCodeSuffixLength).ifEmpty { "0" }
        "${prefix.toInt() + androidVersionCodeBaseYear}$suffix".toLong()
    }.getOrDefault(encodedVersionCode)
}

@Preview
@Composable
fun AppAndroidPreview() {
    // Calls App with its default arguments, with none of the Android adapters supplied.
    App()
}
