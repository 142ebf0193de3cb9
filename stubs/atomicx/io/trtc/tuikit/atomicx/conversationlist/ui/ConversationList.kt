/*
 * Stands in for the TUIKit atomicx ConversationList entry point (not in the vendored slice): the
 * logged-in user's conversations from the core's ConversationListStore, newest first, each row an
 * avatar beside the kit's ConversationContent. A display profile given for a conversation's bare
 * user ID overrides the IM name and avatar.
 */
package io.trtc.tuikit.atomicx.conversationlist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarContent
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore

data class ConversationDisplayProfile(val displayName: String?, val avatarUrl: String?)

val LocalConversation = compositionLocalOf { ConversationInfo() }

@Composable
fun ConversationList(
    modifier: Modifier = Modifier,
    conversationProfileMap: Map<String, ConversationDisplayProfile> = emptyMap(),
    onConversationClick: (ConversationInfo) -> Unit = {},
) {
    val store = remember { ConversationListStore.create() }
    DisposableEffect(store) {
        store.fetchConversationList(null)
        onDispose { store.destroy() }
    }
    val conversations by store.conversationList.collectAsState()
    val colors = LocalTheme.current.colors
    LazyColumn(modifier = modifier.background(colors.bgColorOperate)) {
        items(conversations, key = { it.conversationID }) { conversation ->
            val profile = conversationProfileMap[conversation.conversationID.removePrefix("c2c_")]
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onConversationClick(conversation) }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val name = profile?.displayName?.takeIf { it.isNotBlank() } ?: conversation.title.orEmpty()
                Avatar(content = AvatarContent.Image(profile?.avatarUrl ?: conversation.avatarURL, name.ifBlank { "用户" }))
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    CompositionLocalProvider(LocalConversation provides conversation) { ConversationContent(profile) }
                }
            }
        }
    }
}
