/*
 * Drives the Me-tab profile jobs of the signed-in user 13800000001 through MainActivity and checks
 * both what the screens show and what the app hands to started activities. The host rule (order 0)
 * is in place before the compose rule (order 1) launches the activity. Every test turns
 * auto-advance off, either in openMeTab or directly. From then on, each wait helper moves the
 * clock in 100 ms steps until its text appears or disappears. System pickers, the scanner and the
 * camera are answered through host.answerStartedActivity. One test also swaps the stub server's
 * clock so that a server answer is held back until the test releases it.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CountDownLatch

/** The profile jobs, each as a signed-in user would do it from the Me tab. */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall window keeps every entry on screen, so no test has to scroll.
@Config(qualifiers = "w400dp-h1400dp")
class ProfileJobsTest {
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000001")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With substring false, a node must match the text exactly. Passing true lets it match a
     * partial line such as a masked phone number.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * Matches exactly, so a longer line that merely contains the text does not keep the wait
     * going.
     */
    private fun waitGone(text: String) =
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
        }

    /**
     * Waits before clicking, so a screen still loading does not fail the click. When several nodes
     * match, the first in semantics order is clicked.
     */
    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    /**
     * The index counts editable nodes in tree order, so 0 is the first text field on the screen.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Waits for "车友小李" because it is the signed-in user's nickname on the Me tab.
     */
    private fun openMeTab() {
        compose.mainClock.autoAdvance = false
        waitFor("找车")
        compose.onAllNodesWithText("我的").onFirst().performClick()
        waitFor("车友小李")
    }

    /** Answers the activity the app started for a result, as the system picker or scanner would. */
    private fun answerStartedActivity(data: Intent, onStarted: (Intent) -> Unit = {}) =
        host.answerStartedActivity(compose.activity, data, { compose.mainClock.advanceTimeBy(100) }, onStarted)

    /**
     * The signed-in number 13800000001 appears masked as 138****0001, which is why that text is
     * matched as a substring.
     */
    @Test
    fun meTabShowsAccountCountersMerchantStatusAndEntries() {
        openMeTab()
        waitFor("138****0001", substring = true)
        compose.onNodeWithText("用户").assertExists()
        compose.onNodeWithText("尚未开通商家身份").assertExists()
        compose.onNodeWithText("获赞").assertExists()
        compose.onNodeWithText("资料审核未通过", substring = true).assertExists()
        compose.onNodeWithText("收藏的车源").assertExists()
        compose.onNodeWithText("帮助与反馈").assertExists()
    }

    /**
     * The nickname is cleared to trigger the empty-name refusal. The same text field then receives
     * the new name.
     */
    @Test
    fun profileEditRefusesEmptyNicknameThenSavesAndShowsBack() {
        openMeTab()
        click("车友小李")
        waitFor("编辑资料")
        // A dialog with "知道了" opens with the editor. It has to be closed, and gone, before the
        // form fields can be used.
        click("知道了")
        waitGone("知道了")
        field(0).performTextClearance()
        click("保存")
        waitFor("昵称不能为空")
        field(0).performTextInput("小李换车中")
        click("女")
        field(1).performTextClearance()
        field(1).performTextInput("周末常去看车")
        click("保存")
        waitFor("小李换车中")
        waitFor("周末常去看车")
        // Once the saved profile is shown, the review-rejected notice is no longer on the Me tab.
        compose.onNodeWithText("资料审核未通过", substring = true).assertDoesNotExist()
    }

    @Test
    fun salespersonQrRefusesOtherCodesAndBindsAfterConfirm() {
        // Camera permission is granted up front, so no permission request comes between the
        // consent step and the scan.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openMeTab()
        click("绑定业务员")
        click("同意并扫码")
        // The scanner's result carries a link that does not use the app's own scheme, and the app
        // refuses it.
        answerStartedActivity(Intent().putExtra("salesperson_qr_content", "https://example.com/hello"))
        waitFor("二维码不是有效的业务员二维码")
        click("绑定业务员")
        // The trailing 1024 of this code appears in the confirmation as the salesperson number.
        answerStartedActivity(Intent().putExtra("salesperson_qr_content", "xccx://yewu/1024"))
        waitFor("业务员编号：1024", substring = true)
        click("确认绑定")
        waitFor("已绑定业务员 王晓（成都业务部）")
        compose.onNodeWithText("已绑定").assertExists()
    }

    @Test
    fun favouritePostsListAndUnfavouriteRemovesRow() {
        openMeTab()
        click("收藏的帖子")
        waitFor("比亚迪汉EV用车半年感受")
        compose.onNodeWithText("新到一批准新SUV，欢迎到店看车").assertExists()
        // Only the first row's button is clicked. The other post must stay listed.
        compose.onAllNodesWithText("取消收藏").onFirst().performClick()
        waitGone("新到一批准新SUV，欢迎到店看车")
        compose.onNodeWithText("比亚迪汉EV用车半年感受").assertExists()
    }

    @Test
    fun favouriteListingsAreListedWithPrice() {
        openMeTab()
        click("收藏的车源")
        waitFor("比亚迪 汉EV 2022款 创世版 610KM四驱尊享型")
        compose.onNodeWithText("17.8万").assertExists()
        compose.onNodeWithText("丰田 卡罗拉 2019款 1.2T S-CVT GL先锋版").assertExists()
        compose.awaitImage(host, "比亚迪 汉EV 2022款 创世版 610KM四驱尊享型", "img-l1003-1.png")
        // The detail's heart and this list read one store: un-favouriting there drops the row here, even
        // when the user is back on the list before the server answers (held here until then).
        click("比亚迪 汉EV 2022款 创世版 610KM四驱尊享型")
        // Waits until the detail screen's heart shows the listing as favourited before tapping it.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { compose.onAllNodesWithContentDescription("已收藏").fetchSemanticsNodes().isNotEmpty() }
        val answer = CountDownLatch(1)
        val clock = host.server!!.clock
        // Every call to instant() on this clock blocks on the latch, so a server request that
        // reads the time stalls. The unfavourite answer is held this way while the user goes back
        // to the list.
        host.server!!.clock = object : Clock() {
            override fun getZone() = clock.zone
            override fun withZone(zone: ZoneId) = clock.withZone(zone)
            override fun instant(): Instant = clock.instant().also { answer.await() }
        }
        compose.onNodeWithContentDescription("已收藏").performClick()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // The list is back on screen while the server has still not answered.
        waitFor("丰田 卡罗拉 2019款 1.2T S-CVT GL先锋版")
        // Releases the held server request.
        answer.countDown()
        // The row disappears only after the server answers. This shows that the list and the
        // detail's heart read the same store.
        waitGone("比亚迪 汉EV 2022款 创世版 610KM四驱尊享型")
        // Back on 我的, the 收藏 count is the server's.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            // Looks for a node whose texts include both "收藏" and "3", meaning the favourites
            // counter after removing one listing.
            compose.onAllNodes(hasText("收藏") and hasText("3")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun followingFiltersAndUnfollows() {
        openMeTab()
        click("我的关注")
        waitFor("成都锦城车行")
        // The 用户 filter shows the empty state, because the only followed account is a merchant.
        click("用户")
        waitFor("还没有关注")
        click("商家")
        waitFor("成都锦城车行")
        click("取消关注")
        waitFor("还没有关注")
    }

    @Test
    fun myPostsSearchOpenRejectedWithReasonAndDelete() {
        openMeTab()
        click("我的帖子")
        waitFor("[求购] 求购：10万以内省油家用轿车")
        // Searching "朗逸" hides the 求购 post and leaves the 朗逸 post to open.
        field(0).performTextInput("朗逸")
        click("搜索")
        waitGone("[求购] 求购：10万以内省油家用轿车")
        click("[个人卖车] 自用朗逸转让，加微信详聊")
        waitFor("未通过原因：帖子中留有私人联系方式，请删除后重新提交")
        compose.onNodeWithText("修改").assertExists()
        click("删除")
        click("确认删除")
        waitFor("帖子已删除")
        waitFor("还没有帖子")
    }

    @Test
    fun feedbackAndReportHistoryShowReplies() {
        openMeTab()
        click("我的反馈与举报")
        waitFor("平台回复：已修复图片加载问题，感谢反馈。", substring = true)
        click("举报记录")
        waitFor("举报：个人自用车出售：2019款思域")
        compose.onNodeWithText("平台回复：经核实已要求作者修改内容。", substring = true).assertExists()
    }

    @Test
    fun avatarFromCameraIsUploadedAndShown() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openMeTab()
        click("车友小李")
        click("更换头像")
        click("拍照")
        // The camera writes its photo where the app asked, through the app's file provider: 64×48 as
        // stored, with EXIF turning it a quarter, so 48×64 upright.
        val photo = File(compose.activity.cacheDir, "camera.jpg")
        // Writes a 64×48 JPEG. The EXIF orientation set on the next line turns it a quarter turn.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        // The callback receives the intent the app started. It copies the photo into the
        // EXTRA_OUTPUT URI the app supplied, just as a camera would.
        answerStartedActivity(Intent()) { started ->
            compose.activity.contentResolver.openOutputStream(started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo.readBytes()) }
        }
        waitFor("头像已更新")
        // single() fails unless exactly one prepared avatar file exists.
        val prepared = File(compose.activity.cacheDir, "avatar-preview").listFiles()!!.single()
        // inJustDecodeBounds reads only the image size, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(prepared.path, it) }
        // 48×64 instead of 64×48 shows that the prepared image was rotated upright according to
        // the EXIF tag.
        assertEquals(48 to 64, bounds.outWidth to bounds.outHeight)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("138****0001", substring = true)
        compose.onNodeWithContentDescription("头像").assertExists()
    }

    @Test
    fun feedbackRefusesShortTextThenSubmitsWithScreenshot() {
        openMeTab()
        click("帮助与反馈")
        waitFor("反馈类型")
        // "图片慢" is 3 characters, below the 10-character minimum.
        field(0).performTextInput("图片慢")
        click("提交反馈")
        waitFor("问题描述至少需要 10 个字")
        // The input is appended, giving 19 characters: 3 + 1 + 15.
        field(0).performTextInput("，首页车源列表图片经常加载不出来")
        click("添加截图")
        answerStartedActivity(host.pickedPhoto("screenshot"))
        waitFor("已上传")
        compose.onNodeWithText("截图（1/3）").assertExists()
        click("提交反馈")
        waitFor("反馈已提交，感谢你的建议")
    }

    @Test
    fun notificationsAreListedAndMarkedRead() {
        compose.mainClock.autoAdvance = false
        waitFor("找车")
        compose.onNodeWithText("消息").performClick()
        click("通知")
        waitFor("资料审核未通过")
        // Two notifications start unread. Opening one should leave exactly one.
        compose.onAllNodesWithText("未读", substring = true).assertCountEquals(2)
        click("帖子审核未通过")
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText("未读", substring = true).fetchSemanticsNodes().size == 1
        }
        click("全部已读")
        // After marking all as read, no notification keeps its unread label.
        waitGone("2025-12-07 · 未读")
    }
}
