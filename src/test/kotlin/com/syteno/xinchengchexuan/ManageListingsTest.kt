package com.syteno.xinchengchexuan

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.time.Duration

/**
 * A seeded merchant (锦城车行) manages its listings. The merchant area's entries (Service tab) belong
 * to another area, so each test opens its screen the way those entries do: with a Navigate intent.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManageListingsTest {
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13900000101")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Robolectric's native graphics sets up its JNI class table on first use, and fails when that
    // first use is on a background thread (image decoding is); a use on the main thread first.
    @Before
    fun setUpNativeGraphicsOnMainThread() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4))
    }

    private fun waitUntil(condition: () -> Boolean) =
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }, condition = condition)

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = waitUntil { shows(text) }

    private fun open(route: AppRoute) {
        compose.mainClock.autoAdvance = false
        waitFor("找车")
        val dispatcher = MainActivity::class.java.getDeclaredField("appIntentDispatcher").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (dispatcher.get(compose.activity) as (AppIntent) -> Unit)(AppIntent.Navigate(route))
        // The find-car feed behind shows some of the same listings: wait until it has gone.
        waitUntil { !shows("精选好车") }
    }

    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    // The text field of the open dialog; the screen behind may have its own.
    private fun dialogField(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test
    fun myListingsShowStatusStampsAndSearch() {
        open(AppRoute.MerchantListings)
        waitFor("宝马 3系 2020款 325Li M运动套装")
        // 途观L's counters, as 经营数据 counts them.
        waitFor("浏览 117 · 电话咨询 8")
        assertFalse(shows("奥迪 A4L"))
        compose.onNode(hasSetTextAction()).performTextReplacement("思域")
        click("搜索")
        waitFor("下架原因：已售出，成交价9.5万元")
        compose.onNodeWithContentDescription("已售出").assertExists()
        assertFalse(shows("宝马 3系"))
        // Twenty more take two pages; one approved a second later, while the first shows, leaves each row once and the app running.
        val token = AndroidAppSessionStore(compose.activity).read()!!.accessToken
        host.submitListings(token, List(20) { "思域 新车" })
        host.server!!.approvePendingListings()
        host.submitListings(token, listOf("思域 新车"))
        click("搜索")
        waitFor("思域 新车")
        Thread.sleep(1000)
        host.server!!.approvePendingListings()
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction()).performScrollToIndex(20)
        waitFor("下架原因：已售出，成交价9.5万元")
    }

    @Test
    fun rejectedListingIsDeleted() {
        open(AppRoute.MerchantPendingListings)
        waitFor("审核未通过")
        compose.onNodeWithText("审核中").assertExists()
        click("删除")
        waitFor("车源已删除")
        waitFor("奥迪 A4L 2019款 40 TFSI 时尚型")
        assertFalse(shows("吉利 博越"))
    }

    @Test
    fun ownerDetailShowsFactsAndReviewConclusion() {
        open(AppRoute.MerchantListings)
        waitFor("宝马 3系")
        click("宝马 3系 2020款 325Li M运动套装")
        waitFor("车辆信息")
        compose.onNodeWithText("2020-10").assertExists()
        // The acquisition cost lies further down; scrolling needs the clock to run.
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("车辆信息"))).performScrollToNode(hasText("215000元"))
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("审核中与未通过的车源")
        click("审核中与未通过的车源")
        waitFor("吉利 博越")
        click("吉利 博越 2020款 1.8TD 自动智联型")
        waitFor("车辆照片不清晰，请补充车辆正面、侧面和内饰照片后重新提交。")
    }

    @Test
    fun ownerParametersShowEveryGroup() {
        open(AppRoute.MerchantVehicleParameters("L1001"))
        waitFor("137kW")
        compose.onNodeWithText("发动机").assertExists()
        compose.onNodeWithText("上汽大众").assertExists()
    }

    @Test
    fun priceChangeRefusesTextAndShowsNewPrice() {
        open(AppRoute.MerchantListings)
        waitFor("宝马 3系")
        click("改价")
        waitFor("修改价格")
        dialogField().assert(hasText("19.9")).performTextReplacement("十八万")
        click("确认改价")
        waitFor("请输入正确的价格（万元）")
        dialogField().performTextReplacement("18.8")
        click("确认改价")
        waitFor("18.8万")
        assertFalse(shows("修改价格"))
    }

    @Test
    fun delistAsSoldShowsTheReason() {
        open(AppRoute.MerchantListings)
        waitFor("宝马 3系")
        click("下架")
        waitFor("确认下架")
        click(soldReason)
        waitFor("成交价")
        dialogField().performTextReplacement("19")
        click("确认下架")
        waitFor("车源已下架")
        compose.onNodeWithText("下架原因：已售出").assertExists()
        click("知道了")
        waitFor("下架原因：已售出，成交价19万元")
        // The deal is today's in 经营数据, and 宝马's income in 成本统计.
        host.dispatch(compose.activity, AppIntent.Navigate(AppRoute.BusinessData))
        waitFor("成交金额")
        click("今日")
        waitFor("19万")
        host.dispatch(compose.activity, AppIntent.Navigate(AppRoute.CostStatistics))
        waitFor("收款 372000元 · 利润 300元")
    }

    @Test
    fun shareToWechatContactsHandsWatermarkedImagesOn() {
        open(AppRoute.MerchantListings)
        waitFor("大众 途观L")
        // The second row is 途观L, whose two photos are shared.
        click("分享", 1)
        waitFor("微信好友")
        click("微信好友")
        waitFor("去微信好友分享")
        click("复制文案")
        waitFor("文案已复制")
        click("去微信好友分享")
        var started: Intent? = null
        waitUntil { shadowOf(compose.activity).nextStartedActivity?.also { started = it } != null }
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.startsWith("大众 途观L 2021款 330TSI 自动两驱智享版\n售价：16.98万"))
        assertFalse(copied.contains("http"))
        // A share that no app takes is cleaned up five minutes on; one prepared again meanwhile keeps its images.
        shadowOf(compose.activity.application).checkActivities(true)
        click("去微信好友分享")
        waitFor("未找到可处理当前分享内容的应用")
        click("重新选择")
        shadowOf(compose.activity.application).checkActivities(false)
        waitFor("分享车源")
        click("微信好友")
        waitFor("去微信好友分享")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        click("去微信好友分享")
        waitUntil { shadowOf(compose.activity).nextStartedActivity != null }
    }

    @Test
    fun costsAreAddedEditedAndDeletedWithTheTotal() {
        open(AppRoute.CostStatistics)
        waitFor("594900元")
        host.dispatch(compose.activity, AppIntent.Navigate(AppRoute.MerchantListingCosts("L1001", "大众 途观L 2021款 330TSI 自动两驱智享版")))
        waitFor("148800元")
        click("新增成本")
        waitFor("费用用途")
        click("维修")
        dialogField().performTextReplacement("88.88")
        click("保存")
        waitFor("148888.8元")
        // The new cost is the third that can be edited; only its purpose changes, its amount stays to the cent.
        click("修改", 2)
        waitFor("修改成本")
        dialogField().assert(hasText("88.88"))
        click("运输")
        click("保存")
        waitUntil { !shows("修改成本") && shows("运输") }
        click("删除")
        waitFor("确认删除")
        click("确认删除")
        waitFor("148388.8元")
        assertFalse(shows("检测"))
        // 成本统计 counts the costs as they are now on the next visit.
        host.dispatch(compose.activity, AppIntent.Navigate(AppRoute.CostStatistics))
        waitFor("594488.8元")
    }

    private companion object {
        const val soldReason = "已售出"
    }
}
