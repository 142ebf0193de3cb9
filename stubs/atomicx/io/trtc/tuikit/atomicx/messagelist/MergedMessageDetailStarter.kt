/*
 * Stands in for the TUIKit atomicx merged-message detail activity (not in the vendored slice): it
 * shows the vendored MergedMessageDetailScreen for a forwarded chat record, with the locals the
 * screen's items read; and the member row of the kit's member lists.
 */
package io.trtc.tuikit.atomicx.messagelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicx.messagelist.ui.LocalMessageListViewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MergedMessageDetailViewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class MergedMessageDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A message is no parcel: the record travels through the starter, one page per start.
        val message = pending.removeFirstOrNull() ?: return finish()
        setContent {
            val merged = viewModel { MergedMessageDetailViewModel(message) }
            val list = viewModel<MessageListViewModel> { MessageListViewModel() }
            CompositionLocalProvider(LocalMergedMessageDetailViewModel provides merged, LocalMessageListViewModel provides list) {
                MergedMessageDetailScreen(message, onBack = ::finish)
            }
        }
    }

    companion object {
        private val pending = ArrayDeque<MessageInfo>()

        fun start(context: Context, message: MessageInfo) {
            pending.addLast(message)
            context.startActivity(Intent(context, MergedMessageDetailActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

@Composable
fun UserRow(member: GroupMember, onUserClick: (GroupMember) -> Unit) =
    ContactRow(ContactInfo(member.userID, member.nickname, member.avatarURL), { onUserClick(member) })
