/*
 * Tests the merchant listing editor and nearby screens through the MerchantToolsHost base, signed
 * in as one shop on a 400×2000 dp screen. The helpers wait for text by substring, click and step a
 * frame, type into fields found by their label, and answer picker or camera intents with
 * single-colour PNGs written to the cache dir. The tests cover licence recognition, VIN conflicts,
 * field limits, photo order and minimum count, attachments, review, per-account drafts,
 * resubmitting a rejected listing and the energy chosen for an existing listing.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The listing editor for 锦城车行 (13900000101), opened from the Service tab. */
@Config(qualifiers = "w400dp-h2000dp")
class ListingEditorTest : MerchantToolsHost("13900000101") {
    /**
     * The default photo colour; recognising a photo of this colour yields the vehicle that
     * photographedLicenceFillsTheVehicle expects.
     */
    private val green = 0xFF2E7D32.toInt()

    /**
     * Uses a substring match, so labels that carry counters, such as 车辆图片（4/20, are found by their
     * prefix.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
        // One frame lets the click's state change compose before the next lookup.
        compose.mainClock.advanceTimeByFrame()
    }

    // A chosen option is drawn bold.
    private fun chosen(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // The layout action fills the list; single() fails if the node reports no layout or more
        // than one.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    private fun type(label: String, text: String, shown: String = text) {
        // The field is found by its label text; shown defaults to the typed text, but callers pass
        // a counter when input is capped, as with 210 characters showing 200/200.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
        waitFor(shown)
    }

    // A photo of one colour: the stub backend tells a licence by its photo's colour.
    private fun photo(color: Int): File = File(compose.activity.cacheDir, "picked-${System.nanoTime()}.png").also { file ->
        Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
    }

    /** Answers the picker or camera the app started, as the system would: a camera writes to the file it was given. */
    private fun pick(count: Int = 1, color: Int = green, colors: List<Int> = List(count) { color }) {
        val uris = colors.map { Uri.fromFile(photo(it)) }
        // The first URI goes in data and starts the clip, and the others are added as clip items,
        // so pick(2) returns one data URI and a two-item clip.
        val data = Intent().setData(uris[0]).apply { clipData = ClipData.newRawUri(null, uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
        host.answerStartedActivity(compose.activity, data, { compose.mainClock.advanceTimeBy(100) }) { started ->
            started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { output -> compose.activity.contentResolver.openOutputStream(output)!!.use { it.write(photo(color).readBytes()) } }
        }
    }

    // The colour the window shows at the middle of the described node.
    private fun colourAt(description: String): Int {
        // Window bounds pair with the decor view's drawing, so the sampled pixel lies on the node.
        val centre = compose.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow.center
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return bitmap.getPixel(centre.x.toInt(), centre.y.toInt())
    }

    private fun recognise(color: Int = green) {
        click("从相册选择")
        pick(color = color)
        // The VIN label appearing marks that recognition has finished.
        waitFor("车架号")
    }

    private fun fillDetails(condition: String = "一手车，全程4S店保养，无事故无泡水。") {
        openService("发布车源")
        recognise()
        type("售价", "9.8")
        type("表显里程", "2.51")
        type("车况描述", condition)
        click("四川省")
        click("成都市")
    }

    private fun addPhotos(count: Int, colors: List<Int> = List(count) { green }) {
        click("添加图片")
        click("从相册选择")
        pick(colors = colors)
        waitFor("封面")
        // Waits until no upload is in progress, so later steps see every photo stored.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { !shows("上传中") }
    }

    private fun submit() {
        click("下一步")
        // A second 下一步 is pressed only if the button is still shown after the first.
        if (shows("下一步")) click("下一步")
        click("已阅读并同意")
        click("提交审核")
    }

    @Test
    fun photographedLicenceFillsTheVehicle() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openService("发布车源")
        click("拍摄行驶证")
        click("同意并拍摄")
        pick()
        waitFor("车架号 LHGFC1620N8000101")
        waitFor("本田 思域 2022款 240TURBO CVT劲擎版")
        waitFor("排量 1.5L")
        waitFor("2022-03")
    }

    @Test
    fun ownVinWarnsAndAnotherShopsBlocks() {
        openService("发布车源")
        recognise(0xFF1565C0.toInt())
        waitFor("该车辆已有在售车源")
        waitFor("大众 途观L 2021款 330TSI 自动两驱智享版")
        click("知道了")
        recognise(0xFFC62828.toInt())
        waitFor("该车辆无法发布")
        waitFor("比亚迪 汉 2022款 EV 创世版")
        click("知道了")
        submit()
        waitFor("请先上传行驶证识别车辆")
    }

    @Test
    fun conditionAndHighlightsKeepTheirLimits() {
        fillDetails(condition = "车况很好")
        click("越野车/SUV")
        // 210 characters typed, capped at 200.
        type("配置亮点", "亮".repeat(210), shown = "200/200")
        submit()
        waitFor("车况描述至少需要10个字")
    }

    @Test
    fun photosReorderRemoveAndAtLeastThree() {
        fillDetails()
        click("下一步")
        val red = 0xFFC62828.toInt()
        addPhotos(4, listOf(red, green, red, red))
        waitFor("车辆图片（4/20")
        compose.onNodeWithContentDescription("后移图片1").performClick()
        // The green photo is the cover now (the picker recompresses photos, so colours shift a little).
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            // The cover started red; moving photo 1 back puts the green one first, and green more
            // than twice red tolerates recompression.
            colourAt("车辆图片1").let { Color.green(it) > 2 * Color.red(it) }
        }
        compose.onNodeWithContentDescription("移除图片4").performClick()
        // Removing from the end keeps the remaining indices unchanged, leaving 2 of 4 photos,
        // which submission rejects.
        compose.onNodeWithContentDescription("移除图片3").performClick()
        waitFor("车辆图片（2/20")
        submit()
        waitFor("请至少上传3张车辆图片")
    }

    @Test
    fun attachmentsAndReportAreAddedAndRemoved() {
        openService("发布车源")
        click("下一步")
        click("下一步")
        click("添加附件")
        click("从相册选择")
        pick(2)
        waitFor("车辆附件（2/20")
        compose.onAllNodesWithContentDescription("移除附件").onFirst().performClick()
        waitFor("车辆附件（1/20")
        click("上传检测报告")
        click("从相册选择")
        pick()
        waitFor("更换检测报告")
        compose.onNodeWithContentDescription("移除检测报告").performClick()
        waitFor("上传检测报告")
    }

    @Test
    fun submittedListingWaitsForReview() {
        fillDetails()
        click("白色")
        click("黑色")
        click("下一步")
        addPhotos(3)
        submit()
        waitFor("车源已提交审核，审核通过后会公开展示")
        click("车源管理")
        click("审核中与未通过的车源")
        waitFor("2022款 240TURBO CVT劲擎版")
        assertTrue(shows("审核中"))
        click("2022款 240TURBO CVT劲擎版")
        waitFor("2.51万公里")
        waitFor("白色、黑色")
        // Once approved, the petrol listing is found under 燃油.
        host.server!!.approvePendingListings()
        dispatch(AppIntent.Navigate(AppRoute.ListingSearch()))
        waitFor("比亚迪 汉EV")
        compose.onNodeWithContentDescription("筛选").performClick()
        // The rail scrolls the sheet to the group; a tap while it scrolls only stops it.
        click("能源类型")
        // One second lets the rail's scroll finish, so that the next tap selects 燃油 instead of
        // stopping the scroll.
        compose.mainClock.advanceTimeBy(1000)
        click("燃油")
        click("查看结果")
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { !shows("比亚迪 汉EV") }
        waitFor("大众 途观L")
        assertTrue(shows("2022款 240TURBO CVT劲擎版"))
        click("2022款 240TURBO CVT劲擎版")
        waitFor("一手车，全程4S店保养，无事故无泡水。")
    }

    private fun openCommunityEditor() {
        click("社区")
        waitFor("新到一批准新SUV")
        compose.onNodeWithText("发布").performClick()
        waitFor("发布帖子")
    }

    @Test
    fun draftIsSavedRestoredAndDeleted() {
        openService("发布车源")
        type("车源标题", "周末到店的思域")
        compose.onNodeWithContentDescription("返回").performClick()
        click("保存并退出")
        waitFor("草稿已保存")
        click("发布车源")
        click("草稿箱")
        click("继续编辑")
        waitFor("周末到店的思域")
        click("草稿箱")
        click("删除草稿")
        waitFor("暂无草稿")
        // Drafts are the account's: after logout the next merchant finds neither a listing draft nor a post draft.
        dispatch(AppIntent.Back)
        click("存草稿")
        // Waits for the saved notice to go, so that a later wait for it sees the post draft's
        // notice.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { !shows("草稿已保存") }
        dispatch(AppIntent.Back)
        openCommunityEditor()
        type("标题", "周末提车记")
        click("存草稿")
        waitFor("草稿已保存")
        // A different merchant signs in; both draft checks below must come up empty for that
        // account.
        logOutAndSignIn("13900000103")
        openService("发布车源")
        click("草稿箱")
        waitFor("暂无草稿")
        dispatch(AppIntent.Back)
        dispatch(AppIntent.Back)
        openCommunityEditor()
        assertTrue(!shows("周末提车记"))
        type("标题", "绵阳店新到车源")
        type("正文", "欢迎到店看车")
        compose.onNode(hasText("发布") and hasClickAction()).performClick()
        waitFor("发布成功")
    }

    @Test
    fun rejectedListingIsPrefilledAndResubmitted() {
        openService("车源管理")
        click("审核中与未通过的车源")
        click("修改后重新提交")
        waitFor("编辑车源")
        waitFor("车架号 L6T7844S0LN000104")
        waitFor("吉利 博越 2020款 1.8TD 自动智联型")
        type("车况描述", "补充了正面、侧面和内饰照片。")
        click("下一步")
        addPhotos(3)
        submit()
        waitFor("车源已提交审核")
        waitFor("2020款 1.8TD 自动智联型")
        assertTrue(!shows("审核未通过"))
    }

    @Test
    fun onSaleListingOpensWithItsEnergyChosen() {
        waitFor("找车")
        // Opens the editor directly on the existing listing L1001 without going through the
        // Service tab.
        dispatch(AppIntent.Navigate(AppRoute.ListingEditor("L1001")))
        waitFor("车架号 LSVUA60T4M2000102")
        assertTrue(chosen("汽油"))
    }
}
