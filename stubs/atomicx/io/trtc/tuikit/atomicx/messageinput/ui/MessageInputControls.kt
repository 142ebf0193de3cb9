/*
 * Stands in for the TUIKit atomicx message input controls (not in the vendored slice): the icon
 * button, the more-actions sheet and the group mention picker, which offers the group's members but
 * oneself, from the member store.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.chatsetting.ui.GroupMemberItem
import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupMemberListViewModel
import io.trtc.tuikit.atomicx.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.atomicx.messageinput.model.MentionInfo
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.login.LoginStore

@Composable
fun InputIconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(modifier = Modifier.clickable(onClick = onClick).padding(4.dp), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun ActionsDialog(show: Boolean, actions: List<MessageInputMenuAction>, onDismiss: () -> Unit, onAction: (MessageInputMenuAction) -> Unit) {
    if (!show) return
    val colors = LocalTheme.current.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        text = {
            Column {
                actions.forEach { action ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onAction(action) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(action.icon, contentDescription = null, tint = colors.textColorLink)
                        Spacer(Modifier.width(12.dp))
                        Text(action.title, color = colors.textColorPrimary)
                    }
                }
            }
        },
    )
}

@Composable
fun MentionMemberDialog(show: Boolean, groupID: String, onDismiss: () -> Unit, onConfirm: (List<MentionInfo>) -> Unit) {
    if (!show) return
    val model = viewModel(key = "mention-$groupID") { GroupMemberListViewModel(groupID) }
    val self by LoginStore.shared.loginState.loginUserInfo.collectAsState()
    val members by model.members.collectAsState()
    val others = members.filter { it.userID != self?.userID }
    var picked by remember { mutableStateOf(emptySet<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm(others.filter { it.userID in picked }.map { MentionInfo(it.userID, it.nickname?.ifEmpty { null } ?: it.userID) })
            }) { Text("确定") }
        },
        text = {
            Column {
                if (others.isEmpty()) Text("暂无可提醒的成员")
                others.forEach { member ->
                    GroupMemberItem(member, true, member.userID in picked, GroupMemberRole.MEMBER, { on ->
                        picked = if (on) picked + member.userID else picked - member.userID
                    }, {})
                }
            }
        },
    )
}
