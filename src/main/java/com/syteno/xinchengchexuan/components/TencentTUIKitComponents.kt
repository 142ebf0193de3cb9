/*
 * Declares, as Kotlin expect functions that each platform target must implement, the Tencent
 * TUIKit messaging screens: an availability check, a conversation list that sends user actions out
 * as AppIntent values through dispatch, and a single chat opened by conversation id.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.TencentImConversationProfile

/** Whether this platform shows the conversation list and the chat through Tencent's TUIKit. */
internal expect fun getTencentTUIKitAvailable(): Boolean

@Composable
internal expect fun TencentTUIKitConversationList(
    dispatch: (AppIntent) -> Unit,
    conversationProfiles: Map<String, TencentImConversationProfile>,
    modifier: Modifier = Modifier,
)

/**
 * onMessageSent is nullable, so a caller can pass null when it needs no notice of sent messages;
 * onBack is required to leave the chat.
 */
@Composable
internal expect fun TencentTUIKitChat(
    conversationId: String,
    displayName: String,
    avatarUrl: String?,
    onBack: () -> Unit,
    onMessageSent: (() -> Unit)?,
    modifier: Modifier = Modifier,
)
