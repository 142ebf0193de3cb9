package com.syteno.xinchengchexuan

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.app.AppRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

private const val bmw = "宝马 3系 2020款 325Li M运动套装"
private const val tesla = "特斯拉 Model Y 2023款 后轮驱动版"
private const val tiguan = "大众 途观L 2021款 330TSI 自动两驱智享版"
private const val lavida = "大众 朗逸 2018款 1.5L 手动舒适版"
private const val corolla = "丰田 卡罗拉 2019款 1.2T S-CVT GL先锋版"
private const val han = "比亚迪 汉EV 2022款 创世版 610KM四驱尊享型"

/** Waits, advancing the app's clocks, until [text] is on screen (or gone, with present = false). */
internal fun AndroidComposeTestRule<*, *>.awaitText(host: AppTestHost, text: String, present: Boolean = true) {
    mainClock.autoAdvance = false
    host.advanceUntil(step = { mainClock.advanceTimeBy(100) }) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }
}

internal fun AndroidComposeTestRule<*, MainActivity>.route(): Any? =
    MainActivity::class.java.getDeclaredField("currentAppRoute").apply { isAccessible = true }.get(activity)

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FindCarGuestTest {
    @get:Rule(order = 0)
    val host = AppTestHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsFeaturedListingsWithMaskedPrices() {
        compose.awaitText(host, bmw)
        compose.onNodeWithText(corolla).assertDoesNotExist()
        compose.onAllNodesWithText("1*.**万").fetchSemanticsNodes().isNotEmpty().let(::check)
        compose.onNodeWithText("19.9万").assertDoesNotExist()
    }

    @Test
    fun chosenCityReloadsTheFeedAndIsRememberedOnNextStart() {
        compose.awaitText(host, bmw)
        compose.onNodeWithText("全国").performClick()
        compose.awaitText(host, "绵阳市")
        compose.onNodeWithText("绵阳市").performClick()
        compose.awaitText(host, bmw, present = false)
        compose.awaitText(host, tesla)
        compose.activityRule.scenario.recreate()
        compose.awaitText(host, tesla)
        compose.onNodeWithText("绵阳市").assertExists()
        compose.onNodeWithText(bmw).assertDoesNotExist()
    }
}
