package com.syteno.xinchengchexuan

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import com.syteno.xinchengchexuan.app.AppIntent
import org.junit.Test

/** Benefits, points and renewal for 锦城车行 (13900000101), a member at VIP3. */
class MerchantMembershipTest : MerchantToolsHost("13900000101") {
    @Test
    fun benefitsShowLevelTableAndMembership() {
        openService("会员权益")
        waitFor("当前积分 390.0")
        compose.onNodeWithText("升级到 VIP4 需 1000.0 积分").assertExists()
        // The membership card has its own answer, which may come after the points'.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { runCatching { scrollTo("会员有效期至 2027-06-30") }.isSuccess }
        // The level follows the points: 蓉城优选 (VIP2, 180.0) passes VIP3's 350.0 with its 29th listing (6.0 each), and the 30th earns VIP3's 7.5.
        logOutAndSignIn("13900000102")
        openService("会员权益")
        waitFor("当前积分 180.0")
        host.submitListings(AndroidAppSessionStore(compose.activity).read()!!.accessToken, List(30) { "雅阁 $it" })
        host.server!!.approvePendingListings()
        dispatch(AppIntent.Back)
        openService("会员权益")
        waitFor("当前积分 361.5")
        compose.onNodeWithText("升级到 VIP4 需 1000.0 积分").assertExists()
    }

    @Test
    fun pointsHistoryPagesToTheOldestEntry() {
        openService("积分明细")
        waitFor("余额 390.0")
        // Reaching the end asks for the next page; the row shows once that page has come.
        host.advanceUntil(step = { compose.mainClock.autoAdvance = false; compose.mainClock.advanceTimeBy(100) }) {
            runCatching { scrollTo("余额 30.0") }.isSuccess
        }
    }

    @Test
    fun publishingEarnsTheRulesPointsWithinTheDailyCap() {
        openService("积分明细")
        waitFor("当前积分 390.0")
        dispatch(AppIntent.Back)
        // L1103 goes on sale (5 × 1.5); five posts (20 × 1.5) and a reply reach the content cap of 120 at the fourth post.
        host.server!!.approvePendingListings()
        val token = AndroidAppSessionStore(compose.activity).read()!!.accessToken
        val posts = List(5) { host.request("POST", "/api/posts", token, """{"postType":"normal","title":"店内新到$it","content":"欢迎看车"}""").substringAfter("\"postId\":\"").substringBefore('"') }
        host.request("POST", "/api/posts/${posts[0]}/comments", token, """{"content":"欢迎到店"}""")
        // Rejected after review and deleted, the first post gives its 30 back.
        host.server!!.rejectPost(posts[0], "含联系方式")
        host.request("DELETE", "/api/me/posts/${posts[0]}", token)
        // Opened again, the page shows the points earned meanwhile.
        openService("积分明细")
        waitFor("当前积分 487.5")
        compose.onNodeWithText("帖子被删除").assertExists()
        scrollTo("+0.0")
    }

    @Test
    fun pointsRulesComeFromGrowthSummary() {
        openService("积分规则")
        waitFor("发布帖子 20.0 分/篇")
        compose.onNodeWithText("回复评论 2.0 分/条").assertExists()
        scrollTo("VIP4")
    }

    @Test
    fun renewalShowsAnnualPriceAndExpiry() {
        openService("会员续费")
        waitFor("¥999")
        compose.onNodeWithText("999 元 / 365 天").assertExists()
        waitFor("会员有效期至 2027-06-30")
    }
}

/** The Service tab's application records for 重庆老王 (13800000002), a plain user with a rejected and a pending application. */
class MerchantApplicantTest : MerchantToolsHost("13800000002") {
    @Test
    fun serviceTabLeadsToRecordsInsteadOfTools() {
        openService("申请记录", shownFirst = "申请记录")
        waitFor("驳回理由：营业执照照片缺失，请补充后重新提交")
        waitFor("审核中")
        compose.onNodeWithText("已驳回", substring = true).assertExists()
    }
}

/** The Service tab and the merchant application for 车友小李 (13800000001), who never applied. */
class ServiceTabPlainUserTest : MerchantToolsHost("13800000001") {
    @Test
    fun plainUserIsLedToApply() {
        compose.mainClock.autoAdvance = false
        waitFor("找车")
        compose.onNodeWithText("服务").performClick()
        waitFor("申请成为商家")
        compose.onNodeWithText("经营数据").assertDoesNotExist()
    }

    @Test
    fun applicationNeedsPhotosThenIsUnderReview() {
        openService("申请成为商家", shownFirst = "申请成为商家")
        waitFor("店铺名称")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("小李二手车")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("成都本地准新车")
        compose.onNodeWithText("提交申请").performClick()
        waitFor("请上传门头照")
        listOf("门头照", "营业执照").forEach { photo ->
            compose.onNodeWithText(photo).performClick()
            waitFor("从相册选择")
            compose.onNodeWithText("从相册选择").performClick()
            host.answerStartedActivity(compose.activity, host.pickedPhoto(photo), { compose.mainClock.advanceTimeBy(100) })
            waitFor("${photo}已上传")
        }
        compose.onNodeWithText("提交申请").performClick()
        waitFor("您的入驻申请正在审核中")
    }
}
