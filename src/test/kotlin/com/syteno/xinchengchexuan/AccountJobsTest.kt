/*
 * Runs account journeys end to end through MainActivity under Robolectric. AppDriver waits for
 * visible text and then taps or types, moving the Compose clock itself, and FakeWechat plays the
 * WeChat side of authorization. Guest tests cover password login, SMS registration, WeChat login
 * for a known and a new account, and password reset. Signed-in tests cover password change, WeChat
 * rebinding, logout, account cancellation, token refresh, and being signed out after a login
 * elsewhere.
 */
package com.syteno.xinchengchexuan

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.MainTab
import com.syteno.xinchengchexuan.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Drives the app as a person would: waits for what they would see, then taps or types. */
private class AppDriver(val host: AppTestHost, val compose: AndroidComposeTestRule<*, MainActivity>) {
    /**
     * Each round advances the test clock by 100 ms and checks the condition again; how long it
     * keeps trying is up to advanceUntil.
     */
    private fun until(condition: () -> Boolean) = host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }, condition = condition)

    // Text shown on screen; a text field's placeholder or content does not count.
    fun waitFor(text: String) = until { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    fun start() {
        // With auto-advance off, time moves only when the driver advances it, so every step's
        // timing is explicit.
        compose.mainClock.autoAdvance = false
        // The "找车" text marks the home screen as ready.
        waitFor("找车")
    }

    // The screens' own way in (Profile, Settings) belongs to other areas; their dispatch is used instead.
    fun dispatch(intent: AppIntent) {
        // The intent is handled on the UI thread, then 100 ms pass so the change is drawn.
        compose.runOnUiThread { host.dispatch(compose.activity, intent) }
        compose.mainClock.advanceTimeBy(100)
    }

    fun click(text: String) {
        // Requires both the text and a click action, so plain labels with the same text are
        // ignored.
        val button = hasText(text) and hasClickAction()
        until { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // onNode expects exactly one match, so the text must be unique among clickable nodes.
        compose.onNode(button).performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    // The text fields of the screen shown, top to bottom.
    fun type(field: Int, text: String) {
        // Fields are counted in tree order. Waiting until there are more than field of them makes
        // the index valid, e.g. index 2 needs three fields.
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > field }
        // Replacement clears the field first, which is why retyping the password after a failed
        // login does not append to it.
        compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
        compose.mainClock.advanceTimeBy(100)
    }
}

/**
 * Takes the newest code sent to that phone. server must be running, and a phone that was sent no
 * SMS throws.
 */
private fun AppTestHost.lastSmsCode(phone: String) = server!!.sentSms.last { it.first == phone }.second

/**
 * Stands in for the WeChat app on the device: a com.tencent.mm package carrying WeChat's public
 * certificate (read from the SDK, which checks it), and its answer to the app's authorization
 * request, sent back through the SDK's own channel to WXEntryActivity as WeChat does.
 */
private object FakeWechat {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    fun install() {
        val sdkClass = SendAuth::class.java.classLoader!!.getResource("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")
        // The class file is read as Latin-1 so each byte maps to one character, and the first hex
        // run with this prefix is taken as the certificate.
        val certificate = Regex("308202[0-9a-f]+").find(sdkClass.readBytes().toString(Charsets.ISO_8859_1))!!.value
        // Robolectric's package manager then reports that package as installed with this
        // signature.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.tencent.mm"
                applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature(certificate))
            },
        )
    }

    /** The user approves in WeChat; [code] is what WeChat hands back (the stub backend reads it as the account). */
    fun approve(code: String) {
        // Pulls started intents until one is aimed at the WeChat package; earlier ones are
        // discarded, and running out throws.
        val request = generateSequence { shadowOf(app).nextStartedActivity }.first { it.`package` == "com.tencent.mm" || it.component?.packageName == "com.tencent.mm" }
        val response = SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            this.code = code
            // Echoes the request's state so the answer matches the request it replies to.
            state = request.getStringExtra("_wxapi_sendauth_req_state")
        }
        // Sends the answer through the SDK's channel, which starts an intent; the next line takes
        // that intent off the queue.
        MMessageActV2.send(
            app,
            MMessageActV2.Args().apply {
                targetPkgName = app.packageName
                bundle = Bundle().also(response::toBundle)
            },
        )
        // WeChat's own mark on the intents it sends, which the SDK looks for.
        val answer = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        // setup runs onCreate, which hands the intent to the SDK and, through onResp, to the login
        // callback registry.
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
    }
}

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountGuestJobsTest {
    /**
     * Order 0 makes the host the outer rule, so it is set up before the Compose rule launches
     * MainActivity, and torn down after it.
     */
    @get:Rule(order = 0)
    val host = AppTestHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * lazy defers building the driver until a test first uses it, after both rules are in place.
     */
    private val app by lazy { AppDriver(host, compose) }

    @Test
    fun logInWithPhoneAndPassword() {
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        // The first tap is on an empty form, and "请输入手机号" is then expected as plain text outside
        // any field.
        app.click("登录")
        app.waitFor("请输入手机号")
        app.type(0, "13800000001")
        app.type(1, "wrong-password")
        app.click("登录")
        app.waitFor("手机号或密码错误")
        app.type(1, "Xccx2025!")
        app.click("登录")
        app.waitFor("找车")
        // Nothing to go back to: the login screen left the back stack.
        app.dispatch(AppIntent.Back)
        compose.mainClock.advanceTimeBy(100)
        assertEquals(0, compose.onAllNodes(hasText("账号登录")).fetchSemanticsNodes().size)
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        // The account page masks the phone to its first three and last four digits: 13800000001
        // shows as 138****0001.
        app.waitFor("138****0001")
    }

    @Test
    fun registerWithPhoneAndSmsCode() {
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.click("手机号注册")
        app.type(0, "13700000009")
        app.click("获取验证码")
        app.waitFor("验证码已发送")
        app.type(1, host.lastSmsCode("13700000009"))
        app.type(2, "Newbie2025")
        app.click("注册并登录")
        app.waitFor("找车")
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        app.waitFor("137****0009")
    }

    @Test
    fun knownWechatAccountLogsIn() {
        FakeWechat.install()
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.click("微信登录")
        app.waitFor("等待微信授权…")
        // The code decides which account is used; this one is expected to log straight in as
        // "老王开车".
        FakeWechat.approve("wx-openid-laowang")
        app.waitFor("找车")
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        app.waitFor("老王开车")
    }

    @Test
    fun newWechatAccountBindsPhoneAndSetsPassword() {
        FakeWechat.install()
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.click("微信登录")
        // An unknown code leads to phone binding and then password setup before home.
        FakeWechat.approve("wx-openid-newcomer")
        app.waitFor("绑定手机号")
        app.type(0, "13700000010")
        app.click("获取验证码")
        app.waitFor("验证码已发送")
        app.type(1, host.lastSmsCode("13700000010"))
        app.click("下一步")
        app.waitFor("设置密码")
        app.type(0, "Wechat2025")
        app.type(1, "Wechat2025")
        app.click("完成")
        app.waitFor("找车")
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        // The expected nickname ends with the code's last four characters: "omer" from
        // "wx-openid-newcomer".
        app.waitFor("微信用户omer")
        app.waitFor("137****0010")
    }

    @Test
    fun resetForgottenPasswordBySms() {
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.click("找回密码")
        app.type(0, "13800000001")
        app.click("获取验证码")
        app.waitFor("验证码已发送")
        app.type(1, host.lastSmsCode("13800000001"))
        app.type(2, "Reset2025")
        app.type(3, "Reset2025")
        app.click("重置密码")
        // A finished reset returns to the login form, where the new password is then accepted.
        app.waitFor("账号登录")
        app.type(0, "13800000001")
        app.type(1, "Reset2025")
        app.click("登录")
        app.waitFor("找车")
    }
}

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountSignedInJobsTest {
    /**
     * This host starts with 13800000002 already signed in.
     */
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000002")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app by lazy { AppDriver(host, compose) }

    /**
     * A getter, so each use builds a new store over the persisted session instead of reusing one
     * instance.
     */
    private val store get() = AndroidAppSessionStore(ApplicationProvider.getApplicationContext())

    private fun openAccountManagement() {
        app.start()
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        app.waitFor("老王开车")
    }

    @Test
    fun changedPasswordReplacesTheOldOne() {
        openAccountManagement()
        app.click("修改密码")
        app.type(0, "Xccx2025!")
        app.type(1, "Changed2025")
        app.type(2, "Changed2025")
        app.click("确认修改")
        app.waitFor("密码已修改")
        app.dispatch(AppIntent.RequestLogout)
        app.click("退出登录")
        app.waitFor("已退出登录")
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.type(0, "13800000002")
        app.type(1, "Xccx2025!")
        app.click("登录")
        // After the change, the old password is refused.
        app.waitFor("手机号或密码错误")
    }

    @Test
    fun rebindWechatAfterConfirming() {
        FakeWechat.install()
        openAccountManagement()
        app.click("微信")
        app.click("换绑微信号")
        app.click("去授权")
        FakeWechat.approve("wx-openid-second")
        app.waitFor("微信已换绑")
        // "cond" is the last four characters of "wx-openid-second".
        app.waitFor("微信用户cond")
    }

    @Test
    fun logOutKeepsTheDeviceId() {
        // Read before logout, so the check below shows that logout leaves the device id unchanged.
        val deviceId = store.deviceId
        app.start()
        app.dispatch(AppIntent.RequestLogout)
        app.click("退出登录")
        app.waitFor("已退出登录")
        assertNull(store.read())
        assertEquals(deviceId, store.deviceId)
        // The notice lies over the tab bar; the tap still reaches the tab.
        app.click("我的")
        app.waitFor("登录 / 注册")
        app.dispatch(AppIntent.Navigate(AppRoute.AccountManagement))
        // Signed out, the account page shows "未绑定".
        app.waitFor("未绑定")
    }

    @Test
    fun cancelAccountAfterConfirming() {
        openAccountManagement()
        app.click("注销账号")
        app.click("确认注销")
        app.waitFor("账号已注销")
        assertNull(store.read())
        app.dispatch(AppIntent.Navigate(AppRoute.Login))
        app.type(0, "13800000002")
        app.type(1, "Xccx2025!")
        app.click("登录")
        // A cancelled account is refused with its own message, not the wrong-password one.
        app.waitFor("该账号已注销")
    }

    @Test
    fun expiredTokenIsRefreshedAndReplacedSessionSignsOut() {
        openAccountManagement()
        // Moving the server clock three hours ahead makes the stored token count as expired on the
        // next request.
        host.server!!.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(3))
        val expired = store.read()!!.accessToken
        app.click("微信")
        app.click("解绑微信号")
        app.click("确定解绑")
        app.waitFor("微信已解绑")
        // The unbind succeeds and the stored token has changed, so the token was refreshed along
        // the way.
        assertNotEquals(expired, store.read()!!.accessToken)

        // The same account signs in on another device.
        (URL("${host.baseUrl}/api/auth/phone/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"phoneNumber":"13800000002","password":"Xccx2025!","platform":"android","deviceId":"other-device","agreementsAccepted":true}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        val deviceId = store.deviceId
        // Opening Profile sends a request with the replaced session. The app must then show the
        // notice, clear the stored session and keep the device id.
        app.dispatch(AppIntent.SelectTab(MainTab.PROFILE))
        app.waitFor("账号已在其他设备登录，请重新登录")
        app.waitFor("登录 / 注册")
        assertNull(store.read())
        assertEquals(deviceId, store.deviceId)
    }
}
