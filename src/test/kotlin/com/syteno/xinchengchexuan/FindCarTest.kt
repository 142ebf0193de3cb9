/*
 * Runs Compose UI tests of MainActivity's car-finding screens under Robolectric, against the
 * backend that the AppTestHost rule runs. The helpers poll with host.advanceUntil, moving the
 * Compose clock 100 ms per step until a text, a content description, a drawn colour or a route
 * appears. The guest tests check masked prices, the remembered city, search, quick filters and the
 * filter sheet. The signed-in tests first seed the stored account snapshot and then exercise
 * detail, parameters, favourites, dialling, chat, storefront and image zoom. Rule order matters:
 * host, then seeding, then the rule that launches the activity.
 */
package com.syteno.xinchengchexuan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.StoredAccountSnapshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Full listing titles as the feed renders them; the tests match them as whole node text, so any
 * change to a title's wording breaks every lookup that uses it.
 */
private const val bmw = "宝马 3系 2020款 325Li M运动套装"
private const val tesla = "特斯拉 Model Y 2023款 后轮驱动版"
private const val tiguan = "大众 途观L 2021款 330TSI 自动两驱智享版"
private const val lavida = "大众 朗逸 2018款 1.5L 手动舒适版"
private const val corolla = "丰田 卡罗拉 2019款 1.2T S-CVT GL先锋版"
private const val accord = "本田 雅阁 2020款 260TURBO 精英版"
private const val han = "比亚迪 汉EV 2022款 创世版 610KM四驱尊享型"

/** Waits, advancing the app's clocks, until [text] is on screen (or gone, with present = false). */
internal fun AndroidComposeTestRule<*, *>.awaitText(host: AppTestHost, text: String, present: Boolean = true) {
    // Turning auto-advance off lets only the explicit 100 ms steps move the Compose clock,
    // interleaved with host work; it stays off after return, so callers that scroll switch it back
    // on.
    mainClock.autoAdvance = false
    // With present = false this waits for every matching node to leave, for example a listing that
    // a filter drops.
    host.advanceUntil(step = { mainClock.advanceTimeBy(100) }) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }
}

/**
 * Leaves auto-advance as the caller set it and searches the merged tree only.
 */
private fun AndroidComposeTestRule<*, *>.awaitDescription(host: AppTestHost, description: String) {
    host.advanceUntil(step = { mainClock.advanceTimeBy(100) }) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits until the image described [description] shows the stub's image /media/[imageId], which it paints in one colour from that name. */
internal fun AndroidComposeTestRule<*, MainActivity>.awaitImage(host: AppTestHost, description: String, imageId: String) {
    // The first child of the content view is the Compose root; it is redrawn into a fresh bitmap
    // on every poll so that late image loads are seen.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    host.advanceUntil(step = { mainClock.advanceTimeBy(100) }) {
        // The unmerged tree gives the image node's own bounds rather than those of a parent that
        // merges its description.
        val centre = onNodeWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Alpha is masked off, so only RGB is compared: if imageId.hashCode() were 0x12ABCDEF, the
        // centre pixel must read 0xABCDEF.
        bitmap.getPixel(centre.x.toInt(), centre.y.toInt()) and 0xFFFFFF == imageId.hashCode() and 0xFFFFFF
    }
}

/**
 * Reads the activity's private currentAppRoute field by reflection; the result is untyped, so
 * callers compare it with assertEquals or an is-check.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.route(): Any? =
    MainActivity::class.java.getDeclaredField("currentAppRoute").apply { isAccessible = true }.get(activity)

/**
 * Native graphics mode makes View.draw produce real pixels, which awaitImage samples.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FindCarGuestTest {
    // Order 0 makes host the outermost rule, so its backend is running before the activity starts
    // and stays up until after the activity closes.
    @get:Rule(order = 0)
    val host = AppTestHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsFeaturedListingsWithMaskedPrices() {
        compose.awaitText(host, bmw)
        compose.awaitImage(host, bmw, "img-l1007-1.png")
        compose.onNodeWithText(corolla).assertDoesNotExist()
        // A guest sees the price with its digits masked, and the plain price shown to signed-in
        // users must be absent.
        compose.onAllNodesWithText("1*.**万").fetchSemanticsNodes().isNotEmpty().let(::check)
        compose.onNodeWithText("19.9万").assertDoesNotExist()
    }

    @Test
    fun storefrontMasksPricesForGuests() {
        compose.awaitText(host, bmw)
        // awaitText left auto-advance off, and performScrollToNode needs frames to run on their
        // own.
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(lavida))
        compose.onNodeWithText(lavida).performClick()
        compose.awaitText(host, "绵阳诚信汽车")
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("绵阳诚信汽车").performScrollTo().performClick()
        compose.awaitText(host, tesla)
        // The storefront's listings are masked the same way the home feed's are.
        compose.onNodeWithText("2*.**万").assertExists()
        compose.onNodeWithText("23.5万").assertDoesNotExist()
    }

    @Test
    fun chosenCityReloadsTheFeedAndIsRememberedOnNextStart() {
        compose.awaitText(host, bmw)
        compose.onNodeWithText("全国").performClick()
        compose.awaitText(host, "绵阳市")
        compose.onNodeWithText("绵阳市").performClick()
        compose.awaitText(host, bmw, present = false)
        compose.awaitText(host, tesla)
        // Recreation rebuilds the activity from scratch, so the city and the filtered feed can
        // only come from what the app stored.
        compose.activityRule.scenario.recreate()
        compose.awaitText(host, tesla)
        compose.onNodeWithText("绵阳市").assertExists()
        compose.onNodeWithText(bmw).assertDoesNotExist()
    }

    @Test
    fun keywordAndQuickFiltersListMatchingListingsAndGuestsAreSentToLogin() {
        // With four more on sale (three and the 奥迪 under review), 卡罗拉 ends the first page; it is sold before scrolling on, and 雅阁 still follows.
        val shop = host.login("13900000101")
        // These three, together with the listing still under review, are the four extra listings
        // the comment above counts.
        host.submitListings(shop, List(3) { "思域 $it" })
        // Approval puts the three new listings on sale before the search page loads its first
        // page.
        host.server!!.approvePendingListings()
        compose.awaitText(host, bmw)
        compose.onNodeWithText("搜索品牌、车系").performClick()
        compose.awaitDescription(host, "筛选")
        compose.awaitText(host, "思域 2")
        // Delists a listing through the merchant API after the first page has loaded, so the page
        // fetched on scrolling is based on a changed on-sale set; accord must still appear.
        host.request("POST", "/api/merchant/listings/L1002/delist", shop, """{"reason":"已售出","amountWan":"6"}""")
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(corolla))
        compose.awaitText(host, accord)
        compose.onNode(hasSetTextAction()).performTextInput("大众")
        compose.onNodeWithText("搜索").performClick()
        // A keyword search replaces the list; waiting for accord to go confirms that the new
        // results have landed.
        compose.awaitText(host, accord, present = false)
        compose.awaitText(host, lavida)
        compose.onNodeWithText(tiguan).assertExists()
        compose.onNodeWithText(lavida).performClick()
        compose.awaitText(host, lavida, present = false)
        // A guest who taps a listing is routed to Login rather than to the detail page.
        assertEquals(AppRoute.Login, compose.route())
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // One back leaves Login and the next leaves the search page, reaching the screen with the
        // quick-filter labels; each loop pass then returns there with a single back.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Pairs each quick-filter label with the titles it must show; the last one expects the
        // empty-result message.
        val quickFilters = listOf("新能源" to listOf(tesla, han), "SUV" to listOf(tesla, tiguan), "准新车" to listOf(tesla), "5万以内" to listOf("没有找到相关车源"))
        for ((label, shown) in quickFilters) {
            compose.awaitText(host, label)
            compose.onNodeWithText(label).performClick()
            compose.awaitDescription(host, "筛选")
            shown.forEach { compose.awaitText(host, it) }
            // Only bmw, han and tiguan are checked for absence: for 新能源, that leaves bmw and
            // tiguan, which must be missing.
            listOf(bmw, han, tiguan).filter { it !in shown }.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun appliedFiltersNarrowTheListAndClearingRestoresIt() {
        compose.awaitText(host, bmw)
        compose.onNodeWithText("搜索品牌、车系").performClick()
        compose.awaitDescription(host, "筛选")
        compose.awaitText(host, bmw)
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.awaitText(host, "大众")
        compose.onNodeWithText("大众").performClick()
        compose.onNodeWithText("查看结果").performClick()
        compose.awaitText(host, bmw, present = false)
        compose.awaitText(host, tiguan)
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.awaitText(host, "查看结果")
        // The third editable field in tree order takes 10; after that, tiguan drops out and lavida
        // remains.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("10")
        compose.onNodeWithText("查看结果").performClick()
        compose.awaitText(host, tiguan, present = false)
        compose.awaitText(host, lavida)
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.awaitText(host, "清空筛选")
        compose.onNodeWithText("清空筛选").performClick()
        // The wider list lands before the next frame, as on a fast machine; it must still start at its top.
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        compose.awaitText(host, bmw)
        // Several changes in one opening of the sheet, in sections on screen together, each act on the draft as the
        // ones before left it.
        fun choose(vararg options: String) {
            compose.onNodeWithContentDescription("筛选").performClick()
            compose.awaitText(host, "查看结果")
            compose.mainClock.autoAdvance = true
            // The sheet's sections are the last list on screen; the sheet's backdrop merges them into itself.
            compose.onAllNodes(hasScrollToNodeAction(), useUnmergedTree = true).onLast().performScrollToNode(hasText("车身颜色"))
            // With the clock manual again, each click below is followed by exactly one 100 ms
            // step, so the draft update from one tap lands before the next tap.
            compose.mainClock.autoAdvance = false
            options.forEach { compose.onNodeWithText(it).performClick(); compose.mainClock.advanceTimeBy(100) }
            compose.onNodeWithText("查看结果").performClick()
        }
        choose("纯电动")
        compose.awaitText(host, bmw, present = false)
        compose.awaitText(host, han)
        // The draft still holds 纯电动, so tapping it again turns it off, leaving 黑色: bmw and han
        // show and tesla does not.
        choose("纯电动", "黑色")
        compose.awaitText(host, bmw)
        compose.onNodeWithText(han).assertExists()
        compose.onNodeWithText(tesla).assertDoesNotExist()
        // These three are added to the draft that 黑色 left, and the result must include accord and
        // bmw but neither han nor tiguan.
        choose("轿车", "白色", "燃油")
        compose.awaitText(host, accord)
        compose.onNodeWithText(bmw).assertExists()
        listOf(han, tiguan).forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }
}

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FindCarSignedInTest {
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000002")

    // The account's profile, as the sign-in that left this session would have stored it.
    @get:Rule(order = 1)
    val account = object : ExternalResource() {
        override fun before() {
            val store = AndroidAppSessionStore(ApplicationProvider.getApplicationContext())
            // read()!! fails if no session is stored; copy replaces only the account snapshot and
            // keeps the rest of the session.
            store.save(store.read()!!.copy(accountSnapshot = StoredAccountSnapshot("重庆老王", null, null, false)))
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens a listing from the home feed and returns once the detail page shows its title and the
     * phone button.
     */
    private fun open(title: String) {
        compose.awaitText(host, bmw)
        // Scrolling waits for its frames, so the clock runs on its own meanwhile.
        compose.mainClock.autoAdvance = true
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(title).performClick()
        compose.awaitText(host, "车源详情")
        compose.awaitText(host, "电话咨询")
    }

    private fun clickBelow(text: String) {
        // Auto-advance is on only while performScrollTo needs frames, then off again for the
        // polling helpers.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun detailShowsPriceConditionAndMerchant() {
        open(han)
        compose.onNodeWithText("17.8万").assertExists()
        compose.onNodeWithText("电池健康度96%，原厂质保中。").assertExists()
        compose.onNodeWithText("蓉城优选二手车").assertExists()
    }

    @Test
    fun parametersShowTheListingsGroups() {
        open(han)
        clickBelow("查看参数配置")
        compose.awaitText(host, "CLTC续航")
        compose.onNodeWithText("电池").assertExists()
        compose.onNodeWithText("610km").assertExists()
    }

    @Test
    fun favouriteHoldsOnReopeningAndCanBeRemoved() {
        open(han)
        compose.onNodeWithContentDescription("收藏").performClick()
        // The content description switching to 已收藏 is how the filled favourite state is detected.
        compose.awaitDescription(host, "已收藏")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        open(bmw)
        compose.onNodeWithContentDescription("收藏").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        open(han)
        compose.awaitDescription(host, "已收藏")
        // The favourite is confirmed from the server on reopening; a 已收藏 text node, if one shows,
        // must be gone before the tap.
        compose.awaitText(host, "已收藏", present = false)
        compose.onNodeWithContentDescription("已收藏").performClick()
        compose.awaitDescription(host, "收藏")
    }

    @Test
    fun revealedPhoneIsDialled() {
        open(han)
        compose.onNodeWithText("电话咨询").performClick()
        // peekNextStartedActivity polls without consuming; the assertion below then takes the
        // intent with nextStartedActivity.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals("tel:13900000102", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun privateChatOpensTheMerchantsConversation() {
        open(han)
        compose.onNodeWithText("私聊").performClick()
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { compose.route() is AppRoute.Conversation }
        // The conversation is keyed by the merchant's user id, not by the listing.
        assertEquals(AppRoute.Conversation("U102"), compose.route())
    }

    @Test
    fun storefrontShowsListingsAndPostsAndFollows() {
        open(han)
        clickBelow("蓉城优选二手车")
        compose.awaitText(host, "新能源车源丰富，支持到店试驾。")
        compose.onNodeWithText(han).assertExists()
        compose.onNodeWithText("动态").performClick()
        compose.awaitText(host, "比亚迪汉EV用车半年感受")
        compose.onNodeWithText("关注").performClick()
        compose.awaitText(host, "取消关注")
        compose.onNodeWithText("取消关注").performClick()
        compose.awaitText(host, "关注")
    }

    @Test
    fun listingImageOpensFullScreenAndZooms() {
        open(han)
        compose.awaitImage(host, "车源图片1", "img-l1003-1.png")
        compose.onNodeWithContentDescription("车源图片1").performClick()
        // The viewer's caption reads image 1 of 2 at 100%.
        compose.awaitText(host, "1/2  100%")
        compose.awaitImage(host, "车源大图1", "img-l1003-1.png")
        compose.onNodeWithContentDescription("车源大图1").performTouchInput {
            // The fingers start 20 px apart and end 300 px apart, a spread that zooms in; the
            // caption must then leave 100%.
            pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f))
        }
        compose.awaitText(host, "1/2  100%", present = false)
    }
}
