/*
 * Tests the chat UI kit's components one at a time inside a bare ComponentActivity, over the
 * in-memory ImStore. Before the compose rule launches the activity, the host rule registers that
 * activity, resets ImStore, registers U001 to U004 and logs in U001. Each test seeds ImStore's
 * friend, blacklist, group or message data directly. It then renders a component or its item
 * content, checks the text on screen, and reads back the store or view model state. loginAs
 * switches the logged-in user, and several tests use it to see one group conversation from each
 * member's side.
 */
package io.trtc.tuikit.atomicx

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.messagelist.viewmodels.ShowImageDataCoroutine
import kotlin.jvm.internal.Ref
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.XccxTestRunner
import com.tencent.imsdk.v2.ImStore
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import io.trtc.tuikit.atomicx.albumpicker.AlbumPicker
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerActivity
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerConfig
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerModel
import io.trtc.tuikit.atomicx.albumpicker.PickMode
import io.trtc.tuikit.atomicx.albumpicker.interfaces.AlbumPickerListener
import io.trtc.tuikit.atomicx.audiorecorder.AudioRecorderView
import io.trtc.tuikit.atomicx.audiorecorder.AudioRecorderViewConfig
import io.trtc.tuikit.atomicx.imageviewer.ImageElement
import io.trtc.tuikit.atomicx.imageviewer.ImageViewerActivity
import io.trtc.tuikit.atomicx.messagelist.MergedMessageDetailActivity
import io.trtc.tuikit.atomicxcore.api.message.MergedMessage
import io.trtc.tuikit.atomicxcore.api.message.MessageBody
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.toMessageInfo
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import io.trtc.tuikit.atomicx.chatsetting.ui.GroupMemberItemContent
import io.trtc.tuikit.atomicx.chatsetting.ui.GroupMemberItemKey
import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupChatSettingViewModel
import io.trtc.tuikit.atomicx.contactlist.ui.ContactList
import io.trtc.tuikit.atomicx.contactlist.utils.displayName
import io.trtc.tuikit.atomicx.search.ui.SearchCategoryItemContent
import io.trtc.tuikit.atomicx.search.viewmodels.SearchCategory
import io.trtc.tuikit.atomicx.userpicker.PickerGroup
import io.trtc.tuikit.atomicx.userpicker.UserPickerData
import io.trtc.tuikit.atomicx.userpicker.UserPickerItemContent
import io.trtc.tuikit.atomicx.userpicker.UserPickerState
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.search.SearchStore
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.layout.Column
import io.trtc.tuikit.atomicx.chatsetting.ui.GroupMemberPickerLoadMoreCollector
import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupMemberListViewModel
import io.trtc.tuikit.atomicx.messageinput.ui.MessageInput
import io.trtc.tuikit.atomicx.messagelist.ui.MessageList
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRendererRegistry
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.isAllRead
import io.trtc.tuikit.atomicx.messagelist.utils.isUnread
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.SendReadReceiptsCoroutine
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.CustomMessage
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageSender
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The kit's pieces, each called as its caller calls it, over the IM store with U001 logged in. */
@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KitTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // The application context is used to reach Robolectric's package manager shadow.
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            // The compose rule's host activity, which only a library manifest would declare.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            // Runs before every test and before the activity starts, so each test begins from the
            // store's reset state.
            ImStore.reset()
            // The tests look for these display names on screen: 张三 is U001, 李四 U002, 王五 U003 and
            // 赵六 U004.
            listOf("U001" to "张三", "U002" to "李四", "U003" to "王五", "U004" to "赵六").forEach { ImStore.registerUser(it.first, it.second) }
            loginAs("U001")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    // As the app logs in, so the kit's pieces know who is logged in.
    private fun loginAs(userID: String) {
        // The signature's expiry is given in epoch seconds, 600 seconds from now; 1 is passed to
        // both the login and issueUserSig.
        LoginStore.shared.login(context, 1, userID, ImStore.issueUserSig(1, userID, System.currentTimeMillis() / 1000 + 600), null)
        // Idling the main looper runs the callbacks the login posted, so the kit sees the new user
        // before the test's next call.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes an 8×8 PNG into the cache dir and returns the File, so the image viewer and album
     * picker get real paths.
     */
    private fun picture(name: String) = File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Adds users to owner's set in ImStore's map; the first use creates an insertion-ordered
     * LinkedHashSet, and a repeated user is ignored by the set.
     */
    private fun set(map: HashMap<String, MutableSet<String>>, owner: String, vararg users: String) {
        map.getOrPut(owner) { LinkedHashSet() } += users
    }

    @Test
    fun contactListShowsFriendsAndTheBlacklistAndAcceptsAFriendApplication() {
        // Enough friends under Y for the list to scroll any letter's header to its top.
        val many = (5..12).map { "U0$it".also { id -> ImStore.registerUser(id, "Yu$it") } }
        set(ImStore.friends, "U001", "U002", *many.toTypedArray())
        set(ImStore.blacklist, "U001", "U004")
        // U001's friends are 李四 and eight users U05 to U012, named Yu5 to Yu12; 赵六 is blacklisted
        // and 王五 is not a friend yet.
        compose.setContent { ContactList() }
        compose.onNodeWithText("李四").assertExists()
        compose.onNodeWithText("王五").assertDoesNotExist()
        // A friend request arriving while the list is open shows on the 新的联系人 badge.
        compose.onNodeWithText("1").assertDoesNotExist()
        set(ImStore.friendApplicants, "U001", "U003")
        // Notifies the open list of the new applicant, so the badge appears without rebuilding the
        // content.
        ImStore.relationsChanged()
        compose.onNodeWithText("1").assertExists()

        compose.onNodeWithText("黑名单").performClick()
        compose.onNodeWithText("赵六").assertExists()
        compose.onNodeWithText("返回").performClick()

        compose.onNodeWithText("新的联系人").performClick()
        // 王五 is the pending applicant; after 同意 and going back, it shows in the friend list.
        compose.onNodeWithText("王五").performClick()
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("王五").assertExists()

        // A letter tapped in the index bar brings its header to the top, past the last row above it;
        // a drag on the lower half of L's slice of the bar picks L, not the letter below.
        compose.onNode(hasText("W") and hasClickAction()).performClick()
        // Tapping W scrolls 王五's section to the top, and the Y friends below give the list room to
        // do so; this pushes 李四's L row off screen.
        compose.onNodeWithText("李四").assertIsNotDisplayed()
        // The press starts three quarters of the way down L's slice near its right edge and then
        // drags left out of the bar, and the index must still resolve to L.
        compose.onNode(hasText("L") and hasClickAction()).performTouchInput { down(Offset(width - 1f, height * 0.75f)); moveBy(Offset(-3f * width, 0f)); up() }
        compose.onNodeWithText("李四").assertIsDisplayed()
    }

    /**
     * Builds group G1 with the given member roles, replaces any G1 already in ImStore, and returns
     * it so tests can edit its members and applicants.
     */
    private fun group(vararg members: Pair<String, Int>) = ImStore.Group("G1", "车友群").also {
        members.forEach { (id, role) -> it.members[id] = role }
        ImStore.groups["G1"] = it
    }

    @Test
    fun groupApplicationAcceptedFromTheContactList() {
        // U003 starts as a pending applicant of G1.
        val group = group("U001" to 2).apply { applicants += "U003" }
        compose.setContent { ContactList() }
        compose.onNodeWithText("群聊通知").performClick()
        compose.onNodeWithText("王五").assertExists()
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithText("王五").assertDoesNotExist()
        // After acceptance, U003 is in the members map with role 0.
        assertEquals(0, group.members["U003"])
    }

    @Test
    fun groupMemberListOpensTheActionsOfAMemberBelowAndShowsTheMute() {
        group("U001" to 1, "U002" to 0, "U003" to 2)
        // Both view models read G1 from ImStore. The settings model supplies the rows and performs
        // the mute, while the picker model is checked for the same change.
        val model = GroupChatSettingViewModel("G1")
        val picker = GroupMemberListViewModel("G1")
        val selected = mutableStateOf<GroupMember?>(null)
        val showActions = mutableStateOf(false)
        compose.setContent {
            val members by model.members.collectAsState()
            LazyColumn {
                // Each row's content is built by GroupMemberItemContent and invoked with (this,
                // index), as the kit's own list does; a click writes the member into selected and
                // sets showActions.
                items(
                    members.size,
                    key = GroupMemberItemKey({ it.userID }, members),
                    itemContent = { GroupMemberItemContent(members, false, emptySet(), GroupMemberRole.ADMIN, { _, _ -> }, {}, selected, showActions)(this, it) },
                )
            }
        }
        compose.onNodeWithText("李四").performClick()
        assertEquals("U002", selected.value?.userID)
        assertTrue(showActions.value)
        // The member action sheet mutes the chosen member.
        compose.runOnIdle { model.muteGroupMember("U002", 600) }
        // The mute was applied inside runOnIdle, after composition had settled, and the row now
        // shows the muted label.
        compose.onNodeWithText("禁言中").assertExists()
        // An admin may not mute the owner; the member picker's store sees the mute made through the other.
        assertFalse(model.muteGroupMember("U003", 600))
        // U002's muteUntil being above 0 in the picker's list shows that the second model sees the
        // mute made through the first.
        assertTrue(picker.members.value.single { it.userID == "U002" }.muteUntil > 0)
        // Reaching the bottom of the picker loads the members who joined since.
        ImStore.groups["G1"]!!.members["U004"] = 0
        // The collector is given (true, 3), as when the list's bottom is reached, and it loads
        // more; the result lists U004 after the first three.
        runBlocking { GroupMemberPickerLoadMoreCollector<Unit>(picker, mutableStateOf(false), mutableStateOf(picker.members.value)).emit(true to 3) }
        assertEquals(listOf("U001", "U002", "U003", "U004"), picker.members.value.map { it.userID })
    }

    /**
     * Sends as whoever is logged in to conversation group_G1, asking for read receipts only when
     * needReadReceipt is set.
     */
    private fun sendToGroup(text: String, needReadReceipt: Boolean = false) =
        MessageInputStore.create("group_G1").sendMessage(MessageInfo(messageBody = MessageBody(text = text), needReadReceipt = needReadReceipt), null)

    /**
     * Walks the view tree the same level-by-level way as in the screen test, but first() throws if
     * no EditText is found.
     */
    private fun editText(): EditText = generateSequence(listOf<View>(compose.activity.window.decorView)) { views ->
        views.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<EditText>().first()

    @Test
    fun groupChatMentionsByLongPressAndByAtAndSendsTheMentionsAndResendsARefusedText() {
        group("U001" to 2, "U002" to 0, "U003" to 0)
        // U002 posts the first group message and U001 logs back in, so the list opens with a
        // message from another member.
        loginAs("U002")
        sendToGroup("周六车友聚会")
        loginAs("U001")
        val list = MessageListViewModel("group_G1")
        compose.setContent {
            Column {
                MessageList("group_G1", Modifier.weight(1f))
                MessageInput("group_G1")
            }
        }
        // Fetches the history into this view model, whose list is compared below with what the
        // input sends.
        compose.runOnIdle { list.messageListStore.fetchMessageList(null) }
        // Long-pressing the sender's name puts a mention of 李四 into the input.
        compose.onNodeWithText("李四").performTouchInput { longClick() }
        compose.waitForIdle()
        val input = editText()
        assertEquals("@李四 ", input.text.toString())

        // "@" lists the other members; the picked one is mentioned in its place.
        compose.runOnUiThread { input.append("@") }
        // 李四 appears twice, once in the message list and once in the member picker that @ opened;
        // 张三, the logged-in user, is not offered.
        compose.onAllNodesWithText("李四").assertCountEquals(2)
        compose.onNodeWithText("张三").assertDoesNotExist()
        compose.onNodeWithText("王五").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("确定").assertDoesNotExist()
        assertEquals("@李四 @王五 ", input.text.toString())

        compose.runOnUiThread { input.onEditorAction(EditorInfo.IME_ACTION_SEND) }
        compose.waitForIdle()
        // The list is newest first, so dropLast(1) leaves out 李四's opening message; the sent text
        // carries both mentioned ids in the order they were picked.
        assertEquals(listOf("@李四 @王五 " to listOf("U002", "U003")), list.messageList.value.dropLast(1).map { it.messageBody?.text to it.atUserList })

        // Refused while U001 is out of the group, the text stays marked "!"; back in, 确定 sends it once.
        ImStore.groups["G1"]!!.members.remove("U001")
        // Sent while U001 is out of G1, so the send is refused and the message gets the ! mark.
        compose.runOnUiThread { input.setText("还有空位吗"); input.onEditorAction(EditorInfo.IME_ACTION_SEND) }
        // Tapping ! asks for confirmation to resend; U001 is made a member again before 确定 is
        // pressed.
        compose.onNodeWithText("!").performClick()
        ImStore.groups["G1"]!!.members["U001"] = 2
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("!").assertDoesNotExist()
        compose.onNodeWithText("还有空位吗").assertExists()
        // An image whose file is gone stays marked too; U002 gets the text once and neither failed copy.
        MessageInputStore.create("group_G1").sendMessage(MessageInfo(messageType = MessageType.IMAGE, messageBody = MessageBody(originalImagePath = "gone.png")), null)
        compose.onNodeWithText("!").assertExists()
        // Logs in as the given member, fetches group_G1 with a new view model and returns its
        // texts newest first; that member stays logged in afterwards.
        fun seenBy(member: String): List<String?> {
            loginAs(member)
            val theirs = MessageListViewModel("group_G1").apply { messageListStore.fetchMessageList(null) }
            shadowOf(Looper.getMainLooper()).idle()
            return theirs.messageList.value.map { it.messageBody?.text }
        }
        // Three texts and no null entry, so neither the refused text nor the failed image reached
        // U002, and the resend arrived once.
        assertEquals(listOf("还有空位吗", "@李四 @王五 ", "周六车友聚会"), seenBy("U002"))
        // Removed, U003 keeps what came before and not what came after; U004, never a member, sees only its refused text.
        ImStore.groups["G1"]!!.members.remove("U003")
        // U002 is still logged in from the last check and still a member, so this send succeeds.
        sendToGroup("团购价只对群里公开")
        // U003's list stops at the messages from before its removal.
        assertEquals(listOf("还有空位吗", "@李四 @王五 ", "周六车友聚会"), seenBy("U003"))
        loginAs("U004")
        sendToGroup("能拉我进群吗")
        assertEquals(listOf("能拉我进群吗"), seenBy("U004"))
    }

    @Test
    fun groupMessageCountsItsReadersAndAGroupCreationNoticeRenders() {
        group("U001" to 2, "U002" to 0, "U003" to 0)
        // U001 sends with read receipts requested; mine is U001's view of the group, kept open
        // while the others read.
        sendToGroup("周六车友聚会", needReadReceipt = true)
        val mine = MessageListViewModel("group_G1").apply { messageListStore.fetchMessageList(null) }
        shadowOf(Looper.getMainLooper()).idle()
        fun readBy(member: String): MessageInfo {
            loginAs(member)
            val theirs = MessageListViewModel("group_G1")
            theirs.messageListStore.fetchMessageList(null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("周六车友聚会", theirs.messageList.value.single().messageBody?.text)
            // The member sends receipts for every message in its list, and its store is destroyed
            // so that only mine stays open.
            runBlocking { SendReadReceiptsCoroutine(theirs.messageList.value, theirs)() }
            theirs.messageListStore.destroy()
            // The sender's open list hears of the receipt without fetching again.
            loginAs("U001")
            return mine.messageList.value.single()
        }
        val unread = mine.messageList.value.single()
        // After U002 reads, 1 of the two other members has read and 1 has not, so the message is
        // neither unread nor all read.
        val partlyRead = readBy("U002").also { assertEquals(1 to 1, it.receipt!!.readCount to it.receipt!!.unreadCount); assertFalse(it.isUnread() || it.isAllRead()) }
        // After U003 reads too, the count is 2 read and 0 unread, so the message is all read.
        readBy("U003").let { assertEquals(2 to 0, it.receipt!!.readCount to it.receipt!!.unreadCount); assertTrue(it.isAllRead()) }

        // A custom message whose businessID is group_create, which the registry renders as a
        // creation notice naming its sender 李四.
        val notice = MessageInfo("m1", messageBody = MessageBody(customMessage = CustomMessage("""{"businessID":"group_create","cmd":0}""")), sender = MessageSender("U002", "李四"))
        compose.setContent {
            Column {
                MessageRendererRegistry.getRenderer(notice).Render(notice)
                MessageReadReceiptIndicator(unread, Modifier.testTag("unread"))
                // The partly-read mark reuses the unread message with the receipt captured after
                // U002 had read it.
                MessageReadReceiptIndicator(unread.copy(receipt = partlyRead.receipt), Modifier.testTag("partlyRead"))
                MessageList("group_G1")
            }
        }
        compose.onNodeWithText("李四 创建了群聊").assertExists()
        // The unread, partly-read and all-read marks differ at their middle, and the all-read one (6dp
        // below the own text's end) from the own bubble it sits on.
        val window = compose.activity.window.decorView
        val drawn = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        File("target", "kit-group-all-read.png").outputStream().use { drawn.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (unreadMark, partlyReadMark) = listOf("unread", "partlyRead").map { compose.onNodeWithTag(it).fetchSemanticsNode().boundsInWindow.center }
        val text = compose.onNodeWithText("周六车友聚会").fetchSemanticsNode().boundsInWindow
        // 6 dp becomes pixels through the density; the last point, the text's top-left bound,
        // samples the own bubble itself.
        val points = listOf(unreadMark, partlyReadMark, text.bottomRight + Offset(0f, 6 * compose.density.density), text.topLeft)
        // All four sampled pixels must differ for distinct() to leave 4.
        assertEquals(4, points.map { drawn.getPixel(it.x.toInt(), it.y.toInt()) }.distinct().size)
    }

    @Test
    fun searchFindsAMessageByItsText() {
        ImStore.hostSendText("U002", "U001", "途观L还在，欢迎到店看车")
        ImStore.hostSendText("U003", "U001", "周末见")
        // Searches every conversation; only U002's message contains 途观, so 王五's conversation must
        // not appear.
        val found = SearchStore.search("途观").messages
        // SearchCategoryItemContent takes a list of Any and reads the SearchCategory at the index
        // it is given.
        val categories = listOf<Any>(SearchCategory(SearchType.MESSAGE, found, totalCount = found.size))
        compose.setContent {
            LazyColumn { items(categories.size) { SearchCategoryItemContent(categories, "途观", {}, {}, it) } }
        }
        compose.onNodeWithText("李四").assertExists()
        compose.onNodeWithText("途观L还在，欢迎到店看车").assertExists()
        compose.onNodeWithText("王五").assertDoesNotExist()
    }

    @Test
    fun userPickerSelectsAFriend() {
        set(ImStore.friends, "U001", "U002", "U003")
        // Reads the friend list from a new ContactListStore, and each friend becomes a picker row
        // keyed by contactID.
        val data = ContactListStore.create().friendList.value.map { UserPickerData(it.contactID, it.displayName, it.avatarURL, it) }
        val state = UserPickerState<ContactInfo>()
        val keys = mutableStateListOf<String>()
        var picked = emptyList<UserPickerData<ContactInfo>>()
        compose.setContent {
            val scope = rememberCoroutineScope()
            val groups = listOf(PickerGroup("#", data))
            LazyColumn {
                items(data.size) {
                    // The row content is invoked with (this, index) as the kit's own list does;
                    // the callback receives the current selection and stores it in picked.
                    UserPickerItemContent(data, null, keys, false, state, scope, { picked = it }, groups, null, data, null, true)(this, it)
                }
            }
        }
        compose.onNodeWithText("王五").performClick()
        compose.waitForIdle()
        // Both the picker state's selection and the callback's last value hold only U003.
        assertEquals(listOf("U003"), state.selectedItems.value.map { it.key })
        assertEquals(listOf("U003"), picked.map { it.key })
    }

    @Test
    fun imageViewerOpensAtTheTappedImage() {
        val (a, b) = listOf(ImageElement(picture("a.png").path), ImageElement(picture("b.png").path))
        // The message list hands the viewer its images reversed, so the tapped a is the second.
        ShowImageDataCoroutine(listOf(a, b), Ref.ObjectRef<ImageElement>().apply { element = a })()
        // The coroutine started the viewer activity; the shadow recorded its intent, and the
        // activity is built from that intent here.
        Robolectric.buildActivity(ImageViewerActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        // 2/2 shows that the viewer opened on the second of the two images, the one that was
        // tapped.
        compose.onNodeWithText("2/2").assertExists()

        // Pinched to 2x, the image stays put when one finger lifts and the other moves on; panned and
        // pinched back to 1x, it is centred again.
        val image = compose.onNodeWithContentDescription("")
        // Reads the image's left edge in root coordinates; the assertions below allow 1 px of
        // difference.
        val left = { image.fetchSemanticsNode().positionInRoot.x }
        val unzoomed = left()
        // The two fingers start 80 px apart, and the second moves 80 px further out, so the spread
        // grows from 80 to 160 for a 2× pinch.
        image.performTouchInput { down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f)); moveBy(1, Offset(80f, 0f)) }
        val zoomed = left()
        // Lifting one finger and moving the other by 2 px must leave the image where it was.
        image.performTouchInput { up(1); moveBy(0, Offset(0f, 2f)) }
        assertEquals(zoomed, left(), 1f)
        image.performTouchInput { moveBy(0, Offset(40f, 0f)) }
        // A new second finger lands 100 px right of the first and moves 90 px back toward it,
        // shrinking the spread from 100 to 10, and the image must end up at its unzoomed position.
        image.performTouchInput { down(1, currentPosition(0)!! + Offset(100f, 0f)); moveBy(1, Offset(-90f, 0f)); up(1); up(0) }
        assertEquals(unzoomed, left(), 1f)
    }

    @Test
    fun audioRecorderRecordsWhileHeldAndStopsOnRelease() {
        // Set by the recorder's callback to the recorded file's path and length in milliseconds.
        var recorded: Pair<String?, Int>? = null
        // The kit's long-press handler (private, so made by reflection) beside it: a drag taken away
        // mid-recording cancels the recording.
        val recording = mutableStateOf(false)
        // Records which of the handler's cancel and stop callbacks fired, in order.
        val ended = mutableListOf<String>()
        val haptics = object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {} }
        // Finds the class by name, takes its only constructor and builds it with the haptics,
        // callbacks and state shown; cancel and stop append to ended, and recording is the flag
        // checked at the end.
        val handler = Class.forName("io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl.AudioRecordGestureHandler").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(haptics, {}, mutableStateOf(Offset.Zero), recording, mutableStateOf(false), { ended += "cancel" }, { ended += "stop" }, { _: Boolean -> }, 100)
        compose.setContent {
            Column {
                // The callback keeps the path and milliseconds the recorder reports once a
                // recording ends.
                AudioRecorderView(Modifier, AudioRecorderViewConfig(false, 1000, 60_000)) { path, millis -> recorded = path to millis }
                Box(Modifier.size(48.dp).testTag("held").pointerInput(Unit, handler as PointerInputEventHandler))
            }
        }
        val mic = compose.onNodeWithContentDescription("按住说话")
        mic.performTouchInput { down(center) }
        // The system clock moves 2 seconds while the mic is held, so the recording should last at
        // least 2000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        mic.performTouchInput { up() }
        compose.waitForIdle()
        assertTrue(recorded!!.first!!.endsWith(".m4a"))
        assertTrue(recorded!!.second >= 2000)

        // The press is held for 1 s, moves 10 px and is then cancelled, which must call the cancel
        // callback and not the stop one.
        compose.onNodeWithTag("held").performTouchInput { down(center); advanceEventTime(1000); moveBy(Offset(0f, 10f)); cancel() }
        assertEquals(listOf("cancel"), ended)
        assertFalse(recording.value)
    }

    /** The host's pictures, as MediaStore lists them. */
    class HostMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with two rows, car1.png and car2.png with ids 1 and 2, typed as
         * images and pointing at the cache-dir files; the values are placed in the order of the
         * projection the caller passes.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                listOf("car1.png", "car2.png").forEachIndexed { i, name ->
                    addRow(arrayOf(i + 1L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, name, File(context!!.cacheDir, name).path, 0))
                }
            }
        /**
         * Only queries are supported: the type is null, and insert, delete and update change
         * nothing.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun albumPickerListsTheHostsPicturesAndSendsThePickedOne() {
        picture("car1.png"); picture("car2.png")
        // Registered under the MediaStore authority, so the album picker's queries reach
        // HostMedia.
        Robolectric.buildContentProvider(HostMedia::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        val sent = mutableListOf<String>()
        val finished = mutableListOf<Int>()
        // pickMedia starts AlbumPickerActivity; the listener collects what it reports.
        AlbumPicker.pickMedia(AlbumPickerConfig(PickMode.IMAGE), object : AlbumPickerListener {
            override fun onFinishedSelect(count: Int) { finished += count }
            // Each progress report adds the path of the item being sent.
            override fun onProgress(model: AlbumPickerModel, index: Int, progress: Double) { sent += model.mediaPath }
        })
        // Builds the activity from the intent that pickMedia started and the shadow recorded.
        Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        compose.onNodeWithContentDescription("car1.png").assertExists()
        compose.onNodeWithContentDescription("car2.png").performClick()
        // 发送(1) counts the single picked picture.
        compose.onNodeWithText("发送(1)").performClick()
        // Only car2's path was sent, and the finished callback reported a count of 1 once.
        assertEquals(listOf(File(context.cacheDir, "car2.png").path), sent)
        assertEquals(listOf(1), finished)
    }

    @Test
    fun mergedMessageDetailShowsTheRecordsMessages() {
        // Two one-to-one messages, one in each direction, are converted to MessageInfo and become
        // the merged record's messages.
        val lines = listOf(ImStore.hostSendText("U002", "U001", "车况很好"), ImStore.hostSendText("U001", "U002", "周六可以看车吗")).map { it.toMessageInfo() }
        val record = MessageInfo("m1", messageType = MessageType.MERGED, messageBody = MessageBody(mergedMessage = MergedMessage("李四与张三的聊天记录", emptyList(), lines)))
        // start sends the intent, which the shadow records; the activity is then built from it.
        MergedMessageDetailActivity.start(context, record)
        Robolectric.buildActivity(MergedMessageDetailActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        compose.onNodeWithText("李四与张三的聊天记录").assertExists()
        compose.onNodeWithText("车况很好").assertExists()
        compose.onNodeWithText("周六可以看车吗").assertExists()
    }
}
