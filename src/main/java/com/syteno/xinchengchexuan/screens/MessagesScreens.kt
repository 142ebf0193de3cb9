/*
 * Renders the Messages tab and the single chat screen from the IM data in AppUiState. Every user
 * action goes back through dispatch as an AppIntent. Both screens pass through
 * TencentImSessionGate, which reads tencentImSession and shows one of four things: a login prompt,
 * a spinner, an error with a reconnect button, or the real content. The only local state is which
 * of the tab's two tabs, chats or notifications, is showing. Everything else is read from state on
 * each recomposition.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.TencentTUIKitChat
import com.syteno.xinchengchexuan.components.TencentTUIKitConversationList
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.design.xccxInk
import com.syteno.xinchengchexuan.design.xccxMuted
import com.syteno.xinchengchexuan.design.xccxOrange

/** The Messages tab: the account's one-to-one chats, once its IM session is open, and the system notifications. */
@Composable
internal fun MessagesScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, onReconnect: () -> Unit) {
    // Any state other than Content gives an empty list, so the mark-all-read button stays disabled
    // while conversations load or fail. With unread counts 0, 2 and 0 it is enabled, because one
    // entry is above zero.
    val conversations = (state.tencentImConversations as? LoadState.Content)?.value.orEmpty()
    // rememberSaveable keeps the chosen tab across configuration changes, so rotating the device
    // does not jump back to chats.
    var showNotifications by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the session gate, so the title row shows even when no session is
        // open.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("消息", color = xccxInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The notification list has its own "mark all read"; this one is for the chats.
            if (!showNotifications) {
                TextButton(
                    onClick = { dispatch(AppIntent.MarkAllTencentImConversationsRead) },
                    enabled = conversations.any { it.unreadCount > 0 },
                ) { Text("全部已读") }
            }
        }
        TencentImSessionGate(state, dispatch, onReconnect) {
            // The selected index must match the order of the two Tab calls below: 0 is chats and 1
            // is notifications.
            TabRow(if (showNotifications) 1 else 0) {
                Tab(!showNotifications, { showNotifications = false }, text = { Text("聊天") })
                Tab(showNotifications, { showNotifications = true }, text = { Text("通知") })
            }
            if (showNotifications) {
                SystemNotificationList(state, dispatch, Modifier.fillMaxSize())
            } else {
                // Names and avatars come from the peers' app profiles, looked up once each.
                LaunchedEffect(conversations) {
                    // The effect restarts whenever a new conversations list arrives. It then
                    // dispatches the profile intent again for every peer in the list, not only for
                    // new ones.
                    conversations.forEach { dispatch(AppIntent.EnsureTencentImConversationProfile(it.userId)) }
                }
                // Only an Empty result shows the placeholder. Idle, Loading, Error and Content all
                // fall through to the kit's list, which is given the profiles map rather than the
                // conversations themselves.
                if (state.tencentImConversations == LoadState.Empty) {
                    XccxEmptyState("暂无消息", "在车源详情页点击私聊，与商家在线沟通", Icons.Rounded.Chat)
                } else {
                    TencentTUIKitConversationList(dispatch, state.tencentImConversationProfiles, Modifier.fillMaxSize())
                }
            }
        }
    }
}

/** A one-to-one chat; conversationId is the peer's user ID. */
@Composable
internal fun ConversationScreen(state: AppUiState, conversationId: String, dispatch: (AppIntent) -> Unit, onReconnect: () -> Unit) {
    // Keyed on conversationId, so switching to another chat asks for that peer's profile too.
    LaunchedEffect(conversationId) { dispatch(AppIntent.EnsureTencentImConversationProfile(conversationId)) }
    val profile = state.tencentImConversationProfiles[conversationId]
    // This entry is only a fallback. It is found only when the list is loaded and contains this
    // peer.
    val conversation = (state.tencentImConversations as? LoadState.Content)?.value?.firstOrNull { it.userId == conversationId }
    Column(Modifier.fillMaxSize()) {
        TencentImSessionGate(state, dispatch, onReconnect) {
            // Name and avatar prefer the app profile, then the conversation's own fields. With
            // neither, the name is an empty string and the avatar is null.
            TencentTUIKitChat(
                conversationId = conversationId,
                displayName = profile?.displayName ?: conversation?.title.orEmpty(),
                avatarUrl = profile?.avatarUrl ?: conversation?.avatarUrl,
                onBack = { dispatch(AppIntent.Back) },
                onMessageSent = { dispatch(AppIntent.TencentImMessageSent(conversationId)) },
            )
        }
    }
}

// Shows content only over an open IM session: a guest is asked to log in, a failure can reconnect.
@Composable
private fun TencentImSessionGate(state: AppUiState, dispatch: (AppIntent) -> Unit, onReconnect: () -> Unit, content: @Composable () -> Unit) {
    // Idle and Empty are both treated as having no session, and both offer the route to Login.
    when (val session = state.tencentImSession) {
        LoadState.Idle, LoadState.Empty -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            XccxEmptyState("登录后查看消息", "登录后可与商家在线沟通", Icons.Rounded.Chat)
            TextButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.Login)) }) { Text("去登录", color = xccxOrange) }
        }
        LoadState.Loading -> XccxLoadingState()
        is LoadState.Error -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Reconnect calls the caller's callback directly instead of passing an intent to
            // dispatch.
            Text(session.message, color = xccxMuted, fontSize = 13.sp)
            TextButton(onClick = onReconnect) { Text("重新连接", color = xccxOrange) }
        }
        is LoadState.Content -> content()
    }
}
