/*
 * Stands in for the TUIKit atomicx message input controls (not in the vendored slice): the icon
 * button, the more-actions sheet and the group mention picker. This build's IM has no groups, so the
 * mention picker offers no members.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.atomicx.messageinput.model.MentionInfo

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
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(emptyList()) }) { Text("确定") } },
        text = { Text("群 $groupID 暂无可提醒的成员") },
    )
}
