package io.trtc.tuikit.atomicx

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syteno.xinchengchexuan.XccxTestRunner
import com.tencent.imsdk.v2.ImStore
import io.trtc.tuikit.atomicx.contactlist.ui.ContactList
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
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            // The compose rule's host activity, which only a library manifest would declare.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            ImStore.reset()
            listOf("U001" to "张三", "U002" to "李四", "U003" to "王五", "U004" to "赵六").forEach { ImStore.registerUser(it.first, it.second) }
            ImStore.login(1, "U001", ImStore.issueUserSig(1, "U001", System.currentTimeMillis() / 1000 + 600), null)
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun set(map: HashMap<String, MutableSet<String>>, owner: String, vararg users: String) {
        map.getOrPut(owner) { LinkedHashSet() } += users
    }

    @Test
    fun contactListShowsFriendsAndTheBlacklistAndAcceptsAFriendApplication() {
        set(ImStore.friends, "U001", "U002")
        set(ImStore.blacklist, "U001", "U004")
        set(ImStore.friendApplicants, "U001", "U003")
        compose.setContent { ContactList() }
        compose.onNodeWithText("李四").assertExists()
        compose.onNodeWithText("王五").assertDoesNotExist()

        compose.onNodeWithText("黑名单").performClick()
        compose.onNodeWithText("赵六").assertExists()
        compose.onNodeWithText("返回").performClick()

        compose.onNodeWithText("新的联系人").performClick()
        compose.onNodeWithText("王五").performClick()
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("王五").assertExists()
    }
}
