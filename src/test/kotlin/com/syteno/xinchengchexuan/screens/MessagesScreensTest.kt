/*
 * Drives MainActivity's Messages tab and chat screen through Compose test APIs. The IM store
 * injects messages from U101 to U001 as if they came from another device. The host rule (order 0)
 * signs in 13800000001 before the compose rule (order 1) starts the activity, so the session
 * exists at launch. With autoAdvance off, every wait goes through host.advanceUntil, which moves
 * the Compose clock 100 ms per step until its condition holds. history reads the conversation
 * straight from the IM SDK's message manager, so the test can check what was actually sent and not
 * only what is drawn.
 */
package com.syteno.xinchengchexuan.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.syteno.xinchengchexuan.AppTestHost
import com.syteno.xinchengchexuan.MainActivity
import com.syteno.xinchengchexuan.XccxTestRunner
import com.tencent.imsdk.v2.ImStore
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesScreensTest {
    @get:Rule(order = 0)
    val host = AppTestHost(signedInPhone = "13800000001")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each step advances the Compose clock by 100 ms, and the wait repeats until at least one node
     * with exactly this text exists.
     */
    private fun waitForText(text: String) = host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitUntil(condition: () -> Boolean) = host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }, condition = condition)

    // The merchant U101 writes from another device, then the buyer opens the Messages tab.
    private fun openMessagesWithMerchantMessage() {
        // With the clock on manual, animations and loading only move forward when a wait steps
        // them.
        compose.mainClock.autoAdvance = false
        waitForText("找车")
        // The message is injected before the tab opens, so the conversation list loads showing one
        // unread message.
        ImStore.hostSendText("U101", "U001", "途观L还在，欢迎到店看车")
        compose.onNodeWithText("消息").performClick()
        waitForText("锦城车行张经理")
    }

    @Test
    fun messagesTabListsConversationsWithUnreadCountsAndMarksAllRead() {
        openMessagesWithMerchantMessage()
        compose.onNodeWithText("途观L还在，欢迎到店看车").assertExists()
        // 1 is the unread badge for that single message; after the next injected message it
        // becomes 2.
        compose.onNodeWithText("1").assertExists()

        ImStore.hostSendText("U101", "U001", "今天下午有空吗")
        waitForText("今天下午有空吗")
        compose.onNodeWithText("2").assertExists()

        compose.onNodeWithText("全部已读").performClick()
        // Marking everything read removes the 2 badge, while the last message's preview stays in
        // the row.
        waitUntil { compose.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("今天下午有空吗").assertExists()
    }

    @Test
    fun chatShowsHistoryAndSendsTextAndImageButNotEmptyText() {
        // After this, 44 more messages, 第2条 to 第45条, follow the first one, so the chat has to load
        // older history before the first message shows.
        openMessagesWithMerchantMessage()
        (2..45).forEach { ImStore.hostSendText("U101", "U001", "第${it}条") }
        compose.onNodeWithText("锦城车行张经理").performClick()
        // The kit's rows, newest at the bottom, with the sender's name as the IM profile has it.
        waitUntil { compose.onAllNodesWithText("第45条").fetchSemanticsNodes().isNotEmpty() && editText() != null }
        compose.onNodeWithText("第45条").assertIsDisplayed()
        compose.onNodeWithText("成都锦城车行").assertExists()
        // Scrolled up, the list loads the older messages down to the first, under today's time line.
        host.advanceUntil(step = { compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }; compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText("途观L还在，欢迎到店看车").fetchSemanticsNodes().isNotEmpty()
        }
        // history() returns the oldest message first, so first() is the merchant's opening
        // message; its timestamp is in seconds, hence ×1000 for Date.
        compose.onNodeWithText(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(history("U101").first().timestamp * 1000))).assertExists()
        val input = editText()!!

        // Send on the still-empty field comes first; the count of 47 below shows it added no
        // message.
        compose.runOnUiThread { input.onEditorAction(EditorInfo.IME_ACTION_SEND) }
        compose.runOnUiThread { input.setText("周六上午可以看车吗") }
        compose.runOnUiThread { input.onEditorAction(EditorInfo.IME_ACTION_SEND) }
        waitForText("周六上午可以看车吗")
        compose.onNodeWithText("周六上午可以看车吗").assertIsDisplayed()
        // Own text is dark; its bubble is light enough for it to read (contrast 4.5:1 or more).
        val window = compose.activity.window.decorView
        val drawn = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val corner = compose.onNodeWithText("周六上午可以看车吗").fetchSemanticsNode().boundsInWindow.topLeft
        // The pixel at the text's top-left bound lies on the bubble, and luminance above 0.25
        // means a light background.
        assertTrue(Color(drawn.getPixel(corner.x.toInt(), corner.y.toInt())).luminance() > 0.25f)
        host.screenshot(window, "chat")
        assertEquals("", input.text.toString())

        // The bytes are written as car.png in the cache dir, and their file URI is returned below
        // as the picker's result.
        val picture = File(compose.activity.cacheDir, "car.png").apply { writeBytes(onePixelPng) }
        compose.onNodeWithContentDescription("more").performClick()
        waitForText("相册")
        compose.onNodeWithText("相册").performClick()
        // Tapping 相册 starts an activity for result; the shadow records it so the test can answer
        // it with RESULT_OK and the picture's URI.
        waitUntil { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // 47 messages means the first merchant message, the 44 numbered ones, the own text and the
        // image.
        waitUntil { history("U101").size == 47 }
        // The image message has no text element, hence null after the sent text.
        assertEquals(listOf("周六上午可以看车吗", null), history("U101").takeLast(2).map { it.textElem?.text })

        compose.onNodeWithContentDescription("返回").performClick()
        // Back on the list, the conversation's preview shows the image placeholder.
        waitForText("[图片]")
    }

    /**
     * Walks the view tree one level at a time from the decor view; ifEmpty(null) ends the sequence
     * when a level has no children. It returns null until the chat's input field exists.
     */
    private fun editText(): EditText? = generateSequence(listOf<View>(compose.activity.window.decorView)) { views ->
        views.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<EditText>().firstOrNull()

    private fun history(peer: String): List<V2TIMMessage> {
        var messages: List<V2TIMMessage>? = null
        // Asks for up to 100 one-to-one messages with the peer; the list is reversed on success so
        // that index 0 is the oldest.
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(peer, 100, null, object : V2TIMValueCallback<List<V2TIMMessage>> {
            override fun onSuccess(t: List<V2TIMMessage>?) { messages = t.orEmpty().reversed() }
            // An error leaves messages null, so the wait below keeps stepping.
            override fun onError(code: Int, desc: String?) = Unit
        })
        // The result comes through a callback, so the clock is stepped until messages has been
        // set.
        waitUntil { messages != null }
        return messages!!
    }

    private companion object {
        val onePixelPng: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
        )
    }
}
