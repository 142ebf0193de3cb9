/*
 * Exercises the community area of MainActivity as the seeded user U001, whom AppTestHost signs in
 * against its backend, covering the feed, search, post detail, comments and replies, follows,
 * reports, publishing and editing. openCommunity pauses the compose clock and leaves it paused, so
 * each later wait moves it by hand through host.advanceUntil, and scroll lifts the pause only
 * while a list scrolls. Several tests change server data partway through, acting as another user
 * through host.login and host.request, or fix the server's clock, to check that paging and
 * ordering hold up against concurrent writes.
 */
package com.syteno.xinchengchexuan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

// Tall enough for a post and its whole comment list at once.
private const val tallScreen = "w360dp-h1400dp"

/**
 * The community jobs, each as 车友小李 (U001) would do it from the app's start.
 */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityJobsTest {
    /**
     * Order 0 signs U001 in and points the app at the backend before the order-1 rule launches the
     * activity.
     */
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000001")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * substring lets part of a label match, for texts whose remainder, such as a count, varies.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each step moves the compose clock 100 ms; the clock's autoAdvance is left as it was found,
     * which is paused once openCommunity has run.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) { shown(text, substring) }

    private fun waitUntil(condition: () -> Boolean) = host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }, condition = condition)

    /**
     * Pauses the clock for the rest of the test, then waits for the tab label and for a known
     * first-page post before it returns.
     */
    private fun openCommunity() {
        compose.mainClock.autoAdvance = false
        waitFor("社区")
        compose.onNodeWithText("社区").performClick()
        waitFor("新到一批准新SUV，欢迎到店看车")
    }

    // Scrolling a list needs frames, which the paused clock would hold back.
    private fun scroll(action: () -> Unit) {
        compose.mainClock.autoAdvance = true
        action()
        compose.mainClock.autoAdvance = false
    }

    /**
     * communityPosts is the feed list's test tag; the scroll fails if no item with exactly that
     * title is reached.
     */
    private fun scrollFeedTo(title: String) = scroll { compose.onNodeWithTag("communityPosts").performScrollToNode(hasText(title)) }

    /**
     * The 举报 action appearing marks that the post detail is showing.
     */
    private fun openPost(title: String) {
        openCommunity()
        scrollFeedTo(title)
        compose.onNodeWithText(title).performClick()
        waitFor("举报")
    }

    /**
     * Text fields in screen order among all editable nodes, so an index shifts whenever a screen
     * adds or drops a field.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which the order checks
     * compare.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun feedByCategoryLoadsMoreOnScroll() {
        openCommunity()
        // 重庆老王 publishes, and saves 保养小票要不要留 as a draft and publishes it again, while the first page shows;
        // the next page goes on in the first page's order, each post once.
        val token = host.login("13800000002")
        // One new post, plus P10 saved as a draft and then published again, are written after the
        // first page has loaded, so the next page must neither repeat nor skip a post.
        host.request("POST", "/api/posts", token, """{"postType":"normal","title":"刚发布的帖子","content":"正文"}""")
        for (path in listOf("/api/posts/drafts", "/api/posts")) host.request("POST", path, token, """{"postId":"P10","postType":"normal","title":"保养小票要不要留","content":"正文"}""")
        // Scrolling to item index 9 brings on the next page, whose post 思域试驾感受 the test then waits
        // for.
        scroll { compose.onNodeWithTag("communityPosts").performScrollToIndex(9) }
        waitFor("思域试驾感受")
        scrollFeedTo("新手停车经验")
        // The category's posts land before the next frame, as on a fast machine; its list still starts at its top.
        compose.onNodeWithText("车友分享").performClick()
        // Twenty rounds of a 100 ms real sleep and a main-looper idle let the category's answer
        // arrive while the compose clock stands still, so no frame is drawn in between.
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        waitFor("保养小票要不要留")
        compose.onNodeWithText("求购").performClick()
        // Under 求购 the first-page post of another category must be gone, not just the new
        // category's post shown.
        waitUntil { shown("求购：10万以内省油家用轿车") && !shown("新到一批准新SUV，欢迎到店看车") }
        compose.onNodeWithText("个人卖车").performClick()
        waitFor("个人自用车出售：2019款思域")
        // Ten 求购 sent within one second open 求购 on the last of them.
        host.server!!.clock = Clock.fixed(Instant.now(), ZoneOffset.UTC)
        repeat(10) { host.request("POST", "/api/posts", token, """{"postType":"want_to_buy","title":"求购$it","content":"正文"}""") }
        compose.onNodeWithText("求购").performClick()
        waitFor("求购9")
        // 求购9 was sent last, so it must sit above 求购8 even though the server gave both the same
        // time.
        assertTrue(top("求购9") < top("求购8"))
    }

    @Test
    fun searchKeepsHistoryAndClearsIt() {
        openCommunity()
        compose.onNodeWithContentDescription("搜索帖子").performClick()
        waitFor("搜索")
        // field(0) is the search box; clearing it further down brings the history back in place of
        // the results.
        field(0).performTextInput("验车")
        compose.onNodeWithText("搜索").performClick()
        waitFor("买二手车验车小技巧分享")
        field(0).performTextClearance()
        field(0).performTextInput("拖拉机")
        compose.onNodeWithText("搜索").performClick()
        waitFor("没有找到相关帖子")
        field(0).performTextClearance()
        waitFor("搜索历史")
        // History entries sit in a row, so their left edges give the order.
        assertTrue("newest first", compose.onNodeWithText("拖拉机").fetchSemanticsNode().boundsInRoot.left < compose.onNodeWithText("验车").fetchSemanticsNode().boundsInRoot.left)
        compose.onNodeWithText("清空").performClick()
        // 清空 removes both the history header and its entries.
        waitUntil { !shown("搜索历史") && !shown("验车") }
    }

    @Test
    fun readsPostWithImagesStatsAndAuthor() {
        openPost("重庆周边自驾路线推荐")
        waitFor("浏览 11 · 评论 0")
        compose.onNodeWithText("重庆老王").assertExists()
        compose.onNodeWithText("周末去武隆走了一圈，山路多，建议选底盘扎实的车。").assertExists()
        assertEquals(2, compose.onAllNodesWithContentDescription("查看帖子图片大图").fetchSemanticsNodes().size)
        // The images load: the middle of the first shows its picture, not the card under its rounded corner.
        val image = compose.onAllNodesWithContentDescription("查看帖子图片大图")[0].fetchSemanticsNode().boundsInRoot
        // The activity's root view, drawn into a fresh bitmap on each wait step.
        val root = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        waitUntil {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            // The wait ends once the pixel at the image's centre differs from its top-left corner,
            // which the rounded clip leaves showing the card beneath.
            bitmap.getPixel(image.center.x.toInt(), image.center.y.toInt()) != bitmap.getPixel(image.left.toInt(), image.top.toInt())
        }
    }

    @Test
    fun likesAndFavouritesThenUndoes() {
        openPost("买二手车验车小技巧分享")
        waitFor("点赞 45")
        compose.onNodeWithText("点赞 45").performClick()
        waitFor("已赞 46")
        compose.onNodeWithText("收藏 30").performClick()
        waitFor("已收藏 31")
        // Tapping the active labels again undoes both actions, and the counts go back to their
        // first values.
        compose.onNodeWithText("已赞 46").performClick()
        compose.onNodeWithText("已收藏 31").performClick()
        waitUntil { shown("点赞 45") && shown("收藏 30") }
    }

    @Test
    @Config(qualifiers = tallScreen)
    fun commentsRepliesAndSorts() {
        openPost("买二手车验车小技巧分享")
        waitFor("补充一点：新能源车记得查电池健康度。")
        // Every comment below is sent within the server's one second.
        host.server!!.clock = Clock.fixed(Instant.now(), ZoneOffset.UTC)
        compose.onNodeWithText("发送").performClick()
        // Half a second lets the click settle; the count must still read 评论 7.
        compose.mainClock.advanceTimeBy(500)
        assertTrue("a blank comment is not sent", shown("评论 7"))
        field(0).performTextInput("学到了，谢谢分享")
        compose.onNodeWithText("发送").performClick()
        waitFor("评论 8")
        waitFor("学到了，谢谢分享")
        // Hot puts the new comment (no likes) last; latest puts it first.
        assertTrue(top("学到了，谢谢分享") > top("补充一点：新能源车记得查电池健康度。"))
        compose.onNodeWithText("最新").performClick()
        waitUntil { shown("学到了，谢谢分享") && top("学到了，谢谢分享") < top("补充一点：新能源车记得查电池健康度。") }
        // The ancestor tag comment-C01 picks that comment's own 回复 button among the many on
        // screen.
        compose.onNode(hasText("回复") and hasAnyAncestor(hasTestTag("comment-C01"))).performClick()
        waitFor("回复 重庆老王")
        field(0).performTextInput("同感")
        compose.onNodeWithText("发送").performClick()
        waitFor("同感")
        // Sent while the notice of the reply lies over the comment bar.
        waitFor("回复已发布")
        field(0).performTextInput("再问一句，漆面怎么看？")
        compose.onNodeWithText("发送").performClick()
        // Matching only nodes that are not editable counts the text once it shows as a comment,
        // not while it is still in the input.
        waitUntil { compose.onAllNodes(hasText("再问一句，漆面怎么看？") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // In 最新 the newest comment sits above the earlier new one.
        waitUntil { shown("学到了，谢谢分享") && top("再问一句，漆面怎么看？") < top("学到了，谢谢分享") }
        // A second page of 最新 goes on after the last comment shown, though 重庆老王 comments in between.
        val token = host.login("13800000002")
        // Twenty comments by another user; their raw JSON answers are kept so one commentId can be
        // cut out later.
        val sent = List(20) { host.request("POST", "/api/posts/P05/comments", token, """{"content":"第${it}条"}""") }
        // Switching to 热门 and back reloads 最新, which the twenty new comments now lead, pushing the
        // older comment off the first page.
        compose.onNodeWithText("热门").performClick()
        compose.onNodeWithText("最新").performClick()
        waitUntil { shown("第19条") && !shown("补充一点：新能源车记得查电池健康度。") }
        // Posted after the first page has loaded, so the next page must carry on from the last
        // comment shown rather than shift by one.
        host.request("POST", "/api/posts/P05/comments", token, """{"content":"又一条"}""")
        scroll { compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多内容")) }
        compose.onNodeWithText("加载更多内容").performClick()
        waitUntil { !shown("加载更多内容") }
        scroll { compose.onNode(hasScrollAction()).performScrollToNode(hasText("很实用，收藏了。")) }
        // 重庆老王 likes 第3条, the last of 热门's first page, before it loads on; each comment comes once.
        scroll { compose.onNode(hasScrollAction()).performScrollToNode(hasText("热门")) }
        compose.onNodeWithText("热门").performClick()
        waitUntil { shown("又一条") && shown("很实用，收藏了。") }
        // The id comes from the raw JSON of the fourth answer (第3条), taken between commentId":"
        // and the next quote.
        host.request("PUT", "/api/comments/${sent[3].substringAfter("commentId\":\"").substringBefore('"')}/like", token)
        scroll { compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多内容")) }
        compose.onNodeWithText("加载更多内容").performClick()
        waitUntil { !shown("加载更多内容") }
        // Reaching 学到了，谢谢分享 after both loads shows the second page carried the list through to the
        // end.
        scroll { compose.onNode(hasScrollAction()).performScrollToNode(hasText("学到了，谢谢分享")) }
    }

    @Test
    @Config(qualifiers = tallScreen)
    fun expandsPagesAndCollapsesReplies() {
        openPost("买二手车验车小技巧分享")
        waitFor("展开4条回复")
        compose.onNodeWithText("展开4条回复").performClick()
        waitFor("谢谢，周末去看看。")
        assertTrue("the first look shows 3", !shown("记得带上行驶证。"))
        compose.onNodeWithText("展开更多回复").performClick()
        waitFor("记得带上行驶证。")
        compose.onNodeWithText("收起").performClick()
        // 收起 hides the replies again and restores the expand label with its count.
        waitUntil { !shown("电池检测去哪里做比较靠谱？") && shown("展开4条回复") }
    }

    @Test
    @Config(qualifiers = tallScreen)
    fun likesComment() {
        openPost("买二手车验车小技巧分享")
        waitFor("赞 8")
        compose.onNodeWithText("赞 8").performClick()
        waitFor("已赞 9")
    }

    @Test
    fun followsPostAuthor() {
        openPost("个人自用车出售：2019款思域")
        waitFor("关注")
        compose.onNodeWithText("关注").performClick()
        waitFor("已关注")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("社区")
        scrollFeedTo("个人自用车出售：2019款思域")
        compose.onNodeWithText("个人自用车出售：2019款思域").performClick()
        // Reopened from the feed, the detail shows the follow as the server holds it; 关注 must
        // match no node, since matches are exact and 已关注 is a different text.
        waitUntil { shown("浏览", substring = true) && shown("已关注") && !shown("关注") }
    }

    @Test
    fun reportsPostWithReasonAndDescription() {
        openPost("个人自用车出售：2019款思域")
        compose.onNodeWithText("举报").performClick()
        waitFor("举报帖子")
        // Submitting with no reason chosen shows a prompt instead of sending, and the dialog stays
        // open.
        compose.onNodeWithText("提交举报").performClick()
        waitFor("请选择举报原因")
        compose.onNodeWithText("虚假信息或诈骗").performClick()
        // field(1) is the report's description box, the second editable node on screen.
        field(1).performTextInput("车况描述与实际不符")
        compose.onNodeWithText("提交举报").performClick()
        waitUntil { shown("举报已提交，我们会尽快核实") && !shown("举报帖子") }
        // The report is listed in the reporter's history with its reason and what was reported.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        waitFor("我的反馈与举报")
        scroll { compose.onNodeWithText("我的反馈与举报").performScrollTo().performClick() }
        waitFor("举报记录")
        compose.onNodeWithText("举报记录").performClick()
        // The record joins the reason and the description with a middle dot.
        waitFor("虚假信息或诈骗 · 车况描述与实际不符")
    }

    @Test
    fun userProfileWithPostsFollowAndChat() {
        openCommunity()
        scrollFeedTo("个人自用车出售：2019款思域")
        // Index 0 takes the first author name, since the feed may show 重庆老王 on several cards.
        compose.onAllNodesWithText("重庆老王")[0].performClick()
        waitFor("粉丝 0", substring = true)
        compose.onNodeWithText("十年老司机，喜欢研究车。").assertExists()
        compose.onNodeWithText("个人自用车出售：2019款思域").assertExists()
        compose.onNodeWithText("关注").performClick()
        // The follower count rises together with the change of the button label.
        waitUntil { shown("粉丝 1", substring = true) && shown("取消关注") }
        // Opened again, the page shows the follow as the server holds it for this viewer.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("社区")
        scrollFeedTo("个人自用车出售：2019款思域")
        compose.onAllNodesWithText("重庆老王")[0].performClick()
        waitUntil { shown("十年老司机，喜欢研究车。") && shown("粉丝 1", substring = true) && shown("取消关注") }
        compose.onNodeWithText("私聊").performClick()
        // Leaving the profile page is what the test checks of 私聊.
        waitUntil { !shown("十年老司机，喜欢研究车。") }
    }

    @Test
    @Config(qualifiers = tallScreen)
    fun publishesWantToBuyPost() {
        openCommunity()
        compose.onNodeWithText("发布").performClick()
        waitFor("发布帖子")
        // Each edit hands the whole editor on, so the next one waits for the screen to show it.
        compose.onNodeWithText("求购").performClick()
        // Choosing 求购 adds a 意向车型 field, so the three fields are, in order, title, body and model.
        waitFor("意向车型")
        field(0).performTextInput("求购：15万左右纯电SUV")
        waitFor("求购：15万左右纯电SUV")
        field(1).performTextInput("成都本地，最好是一手车。")
        waitFor("成都本地，最好是一手车。")
        field(2).performTextInput("比亚迪宋PLUS")
        waitFor("比亚迪宋PLUS")
        compose.onNodeWithText("发布").performClick()
        // After 发布成功 the new post's title shows.
        waitFor("发布成功")
        waitFor("求购：15万左右纯电SUV")
    }

    @Test
    fun savesDraftAndAsksBeforeDiscarding() {
        openCommunity()
        compose.onNodeWithText("发布").performClick()
        waitFor("发布帖子")
        field(0).performTextInput("周末提车记")
        compose.onNodeWithText("存草稿").performClick()
        waitFor("草稿已保存")
        field(1).performTextInput("还没写完")
        // Text typed after the draft was saved makes back ask before leaving.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("放弃编辑？")
        compose.onNodeWithText("放弃").performClick()
        waitFor("新到一批准新SUV，欢迎到店看车")
        assertTrue("a draft is not in the feed", !shown("周末提车记"))
        compose.onNodeWithText("发布").performClick()
        // Reopening the editor restores the saved draft's title but not the text typed after
        // saving.
        waitUntil { shown("周末提车记") && !shown("还没写完") }
    }

    @Test
    @Config(qualifiers = tallScreen)
    fun editsOwnPostAndResubmits() {
        openCommunity()
        compose.onNodeWithText("我的").performClick()
        waitFor("我的帖子")
        // performScrollTo brings the entry into view first; inside scroll the frames it needs can
        // run.
        scroll { compose.onNodeWithText("我的帖子").performScrollTo().performClick() }
        waitUntil { shown("搜索我的帖子") && shown("[个人卖车] 自用朗逸转让，加微信详聊") }
        compose.onNodeWithText("[个人卖车] 自用朗逸转让，加微信详聊").performClick()
        waitFor("修改")
        compose.onNodeWithText("修改").performClick()
        waitFor("编辑帖子")
        // The personal-sale post reopens with the car, mileage and price it was written with.
        waitUntil { shown("大众 朗逸 2018款") && shown("6.2") && shown("4.8") }
        field(0).performTextClearance()
        field(0).performTextInput("自用朗逸转让")
        compose.onNodeWithText("提交修改").performClick()
        waitFor("修改已提交")
        // The post's detail and my posts behind the editor show the new title.
        waitUntil { shown("自用朗逸转让") && !shown("自用朗逸转让，加微信详聊") }
        compose.onNodeWithContentDescription("返回").performClick()
        // My posts shows the post-type prefix in brackets before the new title.
        waitFor("[个人卖车] 自用朗逸转让")
    }
}
