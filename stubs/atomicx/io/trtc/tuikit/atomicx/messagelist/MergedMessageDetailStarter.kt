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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.messagelist.ui.LocalMessageListViewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MergedMessageDetailViewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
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
fun UserRow(member: GroupMember, onUserClick: (GroupMember) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onUserClick(member) }.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatarUrl = member.avatarURL, name = member.nickname ?: member.userID)
        Text(member.nickname ?: member.userID, Modifier.padding(start = 12.dp))
    }
}
