package com.syteno.xinchengchexuan

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.ZoneId

/** A seeded merchant signed in; its tools are opened and answered by the stub backend. */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class MerchantToolsHost(phone: String) {
    val host = AppTestHost(signedInPhone = phone)
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(host).around(compose)

    fun waitFor(text: String) = host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Scrolling needs frames, so the clock runs while the lazy list scrolls to the row.
    fun scrollTo(text: String) {
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        compose.mainClock.autoAdvance = false
    }

    // From the Service tab, as a user reaches the tools.
    fun openService(entry: String, shownFirst: String = "车源管理") {
        compose.mainClock.autoAdvance = false
        waitFor("找车")
        compose.onNodeWithText("服务").performClick()
        waitFor(shownFirst)
        scrollTo(entry)
        compose.onNodeWithText(entry).performClick()
        compose.mainClock.advanceTimeByFrame()
    }

    // Logs out through the dialog and signs the next merchant in on the login screen.
    fun logOutAndSignIn(phone: String) {
        dispatch(AppIntent.RequestLogout)
        waitFor("退出登录")
        compose.onNode(hasText("退出登录") and hasClickAction()).performClick()
        waitFor("已退出登录")
        dispatch(AppIntent.Navigate(AppRoute.Login))
        waitFor("密码")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Xccx2025!")
        compose.mainClock.advanceTimeBy(100)
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    fun dispatch(intent: AppIntent) {
        val field = MainActivity::class.java.getDeclaredField("appIntentDispatcher").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        compose.runOnUiThread { (field.get(compose.activity) as (AppIntent) -> Unit)(intent) }
    }
}

/** The merchant tools for 锦城车行 (13900000101), whose tools include acquisition. */
class MerchantToolsTest : MerchantToolsHost("13900000101") {
    @Test
    fun businessDataShowsRangeAndKeepsScrollPosition() {
        // A buyer (重庆老王) opens 途观L, has its phone shown and starts a chat.
        val token = host.login("13800000002")
        host.request("GET", "/api/listings/L1001?source=home")
        host.request("POST", "/api/listings/L1001/contact", token, """{"channel":"phone","idempotencyKey":"k1"}""")
        host.request("POST", "/api/listings/L1001/im-contacts", token)
        openService("经营数据")
        waitFor("车源浏览")
        scrollTo("浏览 68 · 收藏 6 · 电话 6 · 微信 4 · 咨询 10")
        scrollTo("今日")
        compose.onNodeWithText("今日").performClick()
        compose.mainClock.advanceTimeByFrame()
        waitFor("车源浏览")
        scrollTo("浏览 13 · 收藏 1 · 电话 3 · 微信 1 · 咨询 4")
        scrollTo("近30天")
        compose.onNodeWithText("近30天").performClick()
        compose.mainClock.advanceTimeByFrame()
        waitFor("车源浏览")
        scrollTo("浏览 23 · 收藏 1")
        compose.onNodeWithText("浏览 23 · 收藏 1", substring = true).performClick()
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText("车源排行 TOP5").fetchSemanticsNodes().isEmpty()
        }
        dispatch(AppIntent.Back)
        waitFor("浏览 23 · 收藏 1")
        compose.onNodeWithText("浏览 23 · 收藏 1", substring = true).assertIsDisplayed()
        compose.onNodeWithText("在售车源").assertIsNotDisplayed()
        // 途观L is sold (下架 as 已售出) meanwhile; the next visit shows the deal without a range being tapped.
        dispatch(AppIntent.Back)
        val merchantToken = AndroidAppSessionStore(compose.activity).read()!!.accessToken
        host.request("POST", "/api/merchant/listings/L1001/delist", merchantToken, """{"reason":"已售出","amountWan":"16.5"}""")
        openService("经营数据")
        scrollTo("成交金额")
        waitFor("34.7万")
    }

    @Test
    fun costStatisticsShowsTotalsCompositionAndProfit() {
        openService("成本统计")
        waitFor("总成本")
        compose.onNodeWithText("594900元").assertExists()
        compose.onNodeWithText("收款 182000元 · 利润 25800元").assertExists()
        compose.onNodeWithText("成本构成").assertExists()
        compose.onNodeWithText("近7天").performClick()
        waitFor("74400元")
        compose.onNodeWithText("在售 1 台").assertExists()
        // 卡罗拉 (3 days ago) and 宝马 (9 days ago) were acquired in this range.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        compose.onNodeWithText("自定义").performClick()
        waitFor("开始日期")
        compose.onNodeWithText("开始日期").performTextInput(today.minusDays(9).toString())
        compose.onNodeWithText("结束日期").performTextInput(today.minusDays(3).toString())
        compose.onNodeWithText("确定").performClick()
        waitFor("289900元")
        // The next merchant to sign in here (蓉城优选) opens both on 近30天, with only its own figures.
        dispatch(AppIntent.Back)
        openService("经营数据")
        scrollTo("今日")
        compose.onNodeWithText("今日").performClick()
        waitFor("$today 至 $today")
        logOutAndSignIn("13900000102")
        openService("经营数据")
        compose.onNodeWithText("$today 至 $today").assertDoesNotExist()
        waitFor("${today.minusDays(29)} 至 $today")
        waitFor("16.2万")
        dispatch(AppIntent.Back)
        openService("成本统计")
        compose.onNodeWithText("289900元").assertDoesNotExist()
        waitFor("${today.minusDays(29)} 至 $today 收车")
        waitFor("131000元")
    }

    @Test
    fun acquisitionLooksUpVinThenShowsSimilarPrices() {
        openService("收车工具")
        waitFor("车架号")
        // The VIN of the merchant's own 途观L, decoded as its listings are.
        compose.onNodeWithText("车架号").performTextInput("LSVUA60T4M2000102")
        compose.onNodeWithText("查询").performClick()
        waitFor("成交价 18.2万")
        compose.onNodeWithText("已成交 2").assertExists()
        compose.onNodeWithText("成交价 16.2万").assertExists()
        compose.onNodeWithText("在售 1").performClick()
        compose.mainClock.advanceTimeByFrame()
        // Until the on-sale rows arrive, the sold ones keep their label.
        compose.onNodeWithText("在售价 18.2万").assertDoesNotExist()
        waitFor("在售价 16.98万")
        // Twenty more sold under one title fill the first page; the shop's own 途观L sold before scrolling on leaves each row once.
        val token = AndroidAppSessionStore(compose.activity).read()!!.accessToken
        host.submitListings(token, List(20) { "途观L" }, "LSVUA60T4M2000102").also { host.server!!.approvePendingListings() }.forEachIndexed { i, id ->
            host.request("POST", "/api/merchant/listings/$id/delist", token, """{"reason":"已售出","amountWan":"${20 + i}"}""")
        }
        compose.onNodeWithText("已成交 2").performClick()
        waitFor("成交价 20万")
        host.request("POST", "/api/merchant/listings/L1001/delist", token, """{"reason":"已售出","amountWan":"16.5"}""")
        scrollTo("成交价 39万")
        waitFor("成交价 18.2万")
        scrollTo("成交价 16.2万")
        compose.onAllNodesWithText("成交价 39万").assertCountEquals(1)
    }

    @Test
    fun malformedVinIsRefused() {
        openService("收车工具")
        waitFor("车架号")
        compose.onNodeWithText("车架号").performTextInput("LSVUZ60T2M20123")
        compose.onNodeWithText("查询").performClick()
        waitFor("请输入17位车架号")
        compose.onNodeWithText("收车参考价").assertDoesNotExist()
        // After a 车源管理 search and the points pages, the next merchant here finds none of it.
        dispatch(AppIntent.Navigate(AppRoute.MerchantListings))
        waitFor("宝马 3系")
        compose.onNode(hasSetTextAction()).performTextInput("卡罗拉")
        compose.onNodeWithText("搜索").performClick()
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { compose.onAllNodesWithText("宝马 3系", substring = true).fetchSemanticsNodes().isEmpty() }
        dispatch(AppIntent.Navigate(AppRoute.PointsHistory))
        waitFor("余额 390.0")
        dispatch(AppIntent.Navigate(AppRoute.MerchantBenefits))
        waitFor("当前积分 390.0")
        logOutAndSignIn("13900000102")
        waitFor("找车")
        dispatch(AppIntent.Navigate(AppRoute.MerchantListings))
        waitFor("本田 雅阁")
        compose.onNodeWithText("卡罗拉").assertDoesNotExist()
        dispatch(AppIntent.Navigate(AppRoute.Acquisition))
        waitFor("车架号")
        compose.onNodeWithText("LSVUZ60T2M20123").assertDoesNotExist()
        dispatch(AppIntent.Navigate(AppRoute.PointsHistory))
        compose.onNodeWithText("余额 390.0", substring = true).assertDoesNotExist()
        waitFor("余额 180.0")
        dispatch(AppIntent.Navigate(AppRoute.MerchantBenefits))
        compose.onNodeWithText("当前积分 390.0").assertDoesNotExist()
        waitFor("当前积分 180.0")
    }
}

/** A merchant on trial whose tools leave out acquisition (绵阳诚信, 13900000103). */
class MerchantWithoutAcquisitionToolTest : MerchantToolsHost("13900000103") {
    @Test
    fun acquisitionIsRefused() {
        openService("经营数据")
        dispatch(AppIntent.Back)
        waitFor("车源管理")
        compose.onNodeWithText("收车工具").assertDoesNotExist()
        // Nor is 成本统计, which its toolCodes leave out.
        compose.onNodeWithText("成本统计").assertDoesNotExist()
        // Opened all the same (as a link would), the backend still refuses the lookup.
        dispatch(AppIntent.Navigate(AppRoute.Acquisition))
        waitFor("车架号")
        compose.onNodeWithText("车架号").performTextInput("LSVUZ60T2M2012345")
        compose.onNodeWithText("查询").performClick()
        waitFor("当前账号未开通收车工具")
    }
}
