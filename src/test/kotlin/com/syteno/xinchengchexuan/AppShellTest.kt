/*
 * Runs MainActivity end to end under Robolectric against the backend that AppTestHost sets up, in
 * three classes that differ by starting state: a first launch with no consent stored, a signed-in
 * user whose accepted agreements are older than the served ones, and a guest whose consent is
 * already recorded. In each class the host rule (order 0) runs before the compose rule (order 1)
 * launches the activity, so the keystore, base URL and stored consent are in place when the app
 * starts. Every wait goes through the private helpers. They pause the compose clock, move it 100
 * ms per step and let the host idle the main looper until the expected text or state appears.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.icpRecordQueryUrl
import com.syteno.xinchengchexuan.app.privacyPolicyAgreementType
import com.syteno.xinchengchexuan.app.userAgreementType
import com.tencent.qcloud.tim.push.TIMPushManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Intent extra that carries the URL for the agreement web page; tests read it from the next
 * started intent to see which page the app opened.
 */
private const val agreementUrlExtra = "com.syteno.xinchengchexuan.extra.AGREEMENT_URL"

/**
 * Any compose rule whose activity is MainActivity, whatever its scenario-rule type, so the helpers
 * below apply to all three classes' rules.
 */
private typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/**
 * Animations and timers move only as far as the loop drives them, 100 ms of compose time per
 * round, while host.advanceUntil also idles the main looper; autoAdvance is switched back on
 * afterwards for plain clicks.
 */
private fun AppRule.advance(host: AppTestHost, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    host.advanceUntil(step = { mainClock.advanceTimeBy(100) }, condition = condition)
    mainClock.autoAdvance = true
}

/**
 * Collects every node whose text matches exactly and reports whether there is at least one, so it
 * never throws on zero or several matches and can serve as a wait condition.
 */
private fun AppRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

private fun AppRule.waitFor(host: AppTestHost, text: String) = advance(host) { shows(text) }

/**
 * Waits for the home tab label, then routes straight to Settings through the app's intent
 * dispatcher instead of tapping through the Me tab, and returns once the update entry is shown.
 */
private fun AppRule.openSettings(host: AppTestHost) {
    waitFor(host, "找车")
    runOnUiThread { host.dispatch(activity, AppIntent.Navigate(AppRoute.Settings)) }
    waitFor(host, "检查更新")
}

/**
 * The test application, fetched on each use; its shadow records the intents that the app starts,
 * and nextStartedActivity takes them off in order.
 */
private val application get() = ApplicationProvider.getApplicationContext<Application>()

/**
 * First launch: nothing is consented to, so the consent dialog stands in front of the home screen.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellFirstLaunchTest {
    // Order 0 makes the host set up before the order-1 compose rule launches MainActivity.
    @get:Rule(order = 0)
    val host = AppTestHost(firstLaunch = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun acceptingPrivacyConsentRecordsServedVersions() {
        compose.waitFor(host, "同意并继续")
        compose.onNodeWithText("《隐私政策》").performClick()
        // The policy link starts the agreement page at the served path under the host's base URL
        // and does not change the current screen.
        assertEquals("${host.baseUrl}/initial-agreements/privacy-policy", shadowOf(application).nextStartedActivity.getStringExtra(agreementUrlExtra))
        // With notifications off, the permission is asked for once the consent is given.
        shadowOf(application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitFor(host, "找车")
        assertFalse(compose.shows("同意并继续"))
        // The consent store keeps the version the server serves, not one fixed in the app.
        assertEquals("2025.10", AndroidAgreementConsentStore().read(privacyPolicyAgreementType)?.version)
        // Robolectric records the request on the activity's shadow; the notification permission
        // must be among those asked for.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun decliningPrivacyConsentExits() {
        compose.waitFor(host, "不同意并退出")
        compose.onNodeWithText("不同意并退出").performClick()
        // Declining finishes the activity, so the wait ends on isFinishing rather than on any
        // text.
        compose.advance(host) { compose.activity.isFinishing }
        // Nothing is written for the privacy policy when the user declines.
        assertEquals(null, AndroidAgreementConsentStore().read(privacyPolicyAgreementType))
    }
}

/**
 * A signed-in user whose stored consent is older than the served agreements, so the
 * updated-agreements prompt blocks the app until it is accepted.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellSignedInTest {
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000001", acceptedAgreementVersion = "2025.06")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun updatedAgreementsAreAcceptedOnce() {
        compose.waitFor(host, "已阅读并同意")
        assertTrue(compose.shows("《用户协议》"))
        compose.onNodeWithText("已阅读并同意").performClick()
        compose.advance(host) { !compose.shows("已阅读并同意") }
        // Accepting once moves the stored user-agreement version to the served one, and the prompt
        // does not come back.
        assertEquals("2025.10", AndroidAgreementConsentStore().read(userAgreementType)?.version)
    }

    @Test
    fun restrictedActionSendsNonMerchantToApplication() {
        compose.waitFor(host, "已阅读并同意")
        compose.onNodeWithText("已阅读并同意").performClick()
        compose.waitFor(host, "找车")
        // From a signed-in user who is not a merchant, the restricted action leads away from the
        // tabs to a screen with the merchant-only message.
        compose.runOnUiThread { host.dispatch(compose.activity, AppIntent.RestrictedAction("publish_listing")) }
        compose.waitFor(host, "该功能仅对认证商家开放，请先申请入驻")
        assertFalse(compose.shows("找车"))
    }
}

/**
 * Default host: a guest whose consent, past the first launch, is recorded at the version the
 * server serves.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    @get:Rule(order = 0)
    val host = AppTestHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matching selectability as well as text picks the tab bar item instead of a title that uses
     * the same word.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    /**
     * Goes through the activity's back dispatcher on the UI thread, so the app's registered back
     * callbacks handle it as they would a system back.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun tabsSwitchAndBackTwiceExits() {
        compose.waitFor(host, "找车")
        tab("社区").performClick()
        tab("我的").performClick()
        tab("我的").assertIsSelected()
        // Back from another tab first returns to the find-car tab rather than leaving.
        pressBack()
        compose.waitFor(host, "找车")
        tab("找车").assertIsSelected()
        // On the home tab the first back only shows a toast, and the back right after it finishes
        // the activity.
        pressBack()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(compose.activity.isFinishing)
        pressBack()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun pushClickOpensConversation() {
        compose.waitFor(host, "让好车遇见懂车的人")
        // A click during the splash waits for it; the conversation screen then has no tab bar, and
        // back from it leads to the find-car tab.
        TIMPushManager.getInstance().hostDeliverNotificationClick("""{"senderId":"U101"}""")
        // With both the splash text and the tab bar gone, the conversation screen is the one
        // showing.
        compose.advance(host) { !compose.shows("让好车遇见懂车的人") && !compose.shows("找车") }
        pressBack()
        compose.waitFor(host, "找车")
    }

    @Test
    fun settingsListsItsEntries() {
        compose.openSettings(host)
        // Each label is also the assertion message, so a failure names the missing entry; matches
        // are exact, so the version entry must read in full.
        listOf("消息通知", "清除缓存", "当前版本 v1.0.0", "关于平台", "平台规则").forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test
    fun aboutOpensIcpRecord() {
        compose.openSettings(host)
        compose.onNodeWithText("关于平台").performClick()
        compose.waitFor(host, "公司介绍")
        // onNode needs exactly one scrollable node here; scrolling it to the record line brings
        // the line on screen before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("蜀ICP备00000000号-0"))
        compose.onNodeWithText("蜀ICP备00000000号-0").performClick()
        // The record line opens icpRecordQueryUrl in the same agreement page, not a path served by
        // the backend.
        assertEquals(icpRecordQueryUrl, shadowOf(application).nextStartedActivity.getStringExtra(agreementUrlExtra))
    }

    @Test
    fun platformRulesOpenServedPages() {
        compose.openSettings(host)
        compose.onNodeWithText("平台规则").performClick()
        compose.waitFor(host, "车源发布规则")
        compose.onNodeWithText("用户协议").performClick()
        val page = shadowOf(application).nextStartedActivity
        assertEquals("${host.baseUrl}/initial-agreements/user-agreement", page.getStringExtra(agreementUrlExtra))
        // Launched with that intent, the agreement activity must stay open, so it accepts the URL
        // it is given.
        assertFalse(Robolectric.buildActivity(InAppAgreementWebViewActivity::class.java, page).setup().get().isFinishing)
    }

    @Test
    fun notificationSwitchAsksAndRereadsPermission() {
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        compose.openSettings(host)
        compose.waitFor(host, "已开启")
        // Off is only possible in the system's page; the state is re-read when the app returns.
        compose.onNodeWithText("消息通知").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(application).nextStartedActivity.action)
        notifications.setNotificationsEnabled(false)
        // Stepping the activity down to STARTED and back to RESUMED acts as the return from the
        // system page, which is when the app re-reads the notification state.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(host, "未开启")
        compose.onNodeWithText("消息通知").performClick()
        // With notifications off, the tap asks for the permission instead of opening the settings
        // page.
        compose.advance(host) { shadowOf(compose.activity).lastRequestedPermission != null }
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        compose.runOnUiThread {
            // Robolectric does not deliver the answer itself, so the grant is fed back by hand
            // with request code 401.
            compose.activity.onRequestPermissionsResult(401, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitFor(host, "已开启")
    }

    @Test
    fun updateDownloadsAndOpensPackage() {
        compose.openSettings(host)
        compose.onNodeWithText("检查更新").performClick()
        compose.waitFor(host, "发现新版本 v1.3.0")
        compose.onNodeWithText("立即更新").performClick()
        var install: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the first one seen once the
        // download ends is kept in install.
        compose.advance(host) { shadowOf(application).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install?.action)
        assertEquals("application/vnd.android.package-archive", install?.type)
        // The package is written to a fixed file under the cache's app-update folder, with the
        // body the server served for the update.
        assertTrue(File(application.cacheDir, "app-update/xinchengchexuan-update.apk").readText().startsWith("xccx android 1.3.0"))
        // The update dialog closes once the installer has been opened.
        compose.advance(host) { !compose.shows("发现新版本 v1.3.0") }
    }

    @Test
    fun clearingCacheEmptiesIt() {
        // A 2048-byte file in the image cache makes the shown size non-zero even before any photo
        // loads.
        File(application.cacheDir, "image-cache").apply { mkdirs() }.resolve("cover.img").writeBytes(ByteArray(2048))
        compose.openSettings(host)
        // The home cards' photos are in the cache too.
        assertFalse(compose.shows("0 B"))
        compose.onNodeWithText("清除缓存").performClick()
        compose.waitFor(host, "取消")
        // 清除 is the confirm button of the dialog that the wait on 取消 found open.
        compose.onNodeWithText("清除").performClick()
        compose.waitFor(host, "0 B")
        assertTrue(compose.shows("缓存已清除"))
        // The confirmation message leaves by itself as the clock advances.
        compose.advance(host) { !compose.shows("缓存已清除") }
    }

    @Test
    fun restrictedActionSendsGuestToLogin() {
        compose.waitFor(host, "找车")
        compose.runOnUiThread { host.dispatch(compose.activity, AppIntent.RestrictedAction("publish_listing")) }
        // A guest gets a login prompt instead of the home tab.
        compose.waitFor(host, "请先登录")
        assertFalse(compose.shows("找车"))
        compose.advance(host) { !compose.shows("请先登录") }
        // An account page gives way to the login screen, so one back returns to the Me tab.
        pressBack()
        tab("我的").performClick()
        // Each account entry on the Me tab sends a guest to Login, and a single back lands on
        // Profile with the Me tab still selected.
        for (entry in listOf("我的帖子", "收藏的车源")) {
            compose.waitFor(host, entry)
            compose.onNodeWithText(entry).performClick()
            compose.advance(host) { compose.route() == AppRoute.Login }
            pressBack()
            compose.advance(host) { compose.route() == AppRoute.Profile }
            tab("我的").assertIsSelected()
        }
    }
}
