/*
 * Provides the Android versions of the shared TUIKit entry points: an availability flag, a
 * conversation list and a single-chat screen. The platform layer names conversations by bare user
 * ID, while TUIKit uses "c2c_"-prefixed IDs. The list strips the prefix before navigating, and the
 * chat screen adds it back before opening the message list and input. The chat screen stacks a
 * custom header, the message list and the input, and both of the last two are bound to the same
 * converted ID.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.TencentImConversationProfile

import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarContent
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarShape
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarSize
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.conversationlist.ui.ConversationDisplayProfile
import io.trtc.tuikit.atomicx.conversationlist.ui.ConversationList
import io.trtc.tuikit.atomicx.messageinput.ui.MessageInput
import io.trtc.tuikit.atomicx.messagelist.ui.MessageList

/** Android：接入腾讯云 TUIKit Compose 能力版。 */
private val tencentTUIKitAvailable: Boolean = true

/**
 * The flag is a constant true, so callers on Android always take the TUIKit path.
 */
internal actual fun getTencentTUIKitAvailable(): Boolean = tencentTUIKitAvailable

@Composable
internal actual fun TencentTUIKitConversationList(
    dispatch: (AppIntent) -> Unit,
    conversationProfiles: Map<String, TencentImConversationProfile>,
    modifier: Modifier,
) {
    // Profiles are keyed by each value's userId rather than by the map's own keys. The ID is
    // trimmed before the prefix is removed, so " c2c_42" becomes "42". If two profiles reduce to
    // the same key, associateBy keeps the last one.
    val displayProfileMap = conversationProfiles.values
        .associateBy({ it.userId.trim().removePrefix("c2c_") }) { profile ->
            ConversationDisplayProfile(
                displayName = profile.displayName,
                avatarUrl = profile.avatarUrl,
            )
        }
    // Group IDs such as "group_7" have no "c2c_" prefix, so they reach the route unchanged.
    ConversationList(
        modifier = modifier,
        conversationProfileMap = displayProfileMap,
        onConversationClick = { conversation ->
            // 将腾讯会话 ID 去掉 "c2c_" 前缀后传给平台层
            dispatch(AppIntent.Navigate(AppRoute.Conversation(toPlatformConversationId(conversation.conversationID))))
        },
    )
}

/**
 * TUIKit 期望的会话 ID 格式是 "c2c_userId"。
 * 平台层传进来的可能是不带前缀的 userId，此处统一补回前缀；
 * 若已有 "c2c_" 或 "group_" 前缀则原样返回。
 */
private fun toAtomicConversationId(conversationId: String): String =
    if (conversationId.startsWith("c2c_") || conversationId.startsWith("group_")) {
        // These two helpers round-trip: "c2c_42" maps to "42" and back to "c2c_42", while
        // "group_7" stays the same in both directions.
        conversationId
    } else {
        "c2c_$conversationId"
    }

/**
 * 去掉 "c2c_" 前缀，得到平台层使用的会话 ID。
 */
private fun toPlatformConversationId(conversationId: String): String =
    conversationId.removePrefix("c2c_")

@Composable
internal actual fun TencentTUIKitChat(
    conversationId: String,
    displayName: String,
    avatarUrl: String?,
    onBack: () -> Unit,
    onMessageSent: (() -> Unit)?,
    modifier: Modifier,
) {
    // The ID is converted once so that MessageList and MessageInput always point at the same
    // conversation.
    val atomicConversationId = toAtomicConversationId(conversationId)
    val defaultColors = LocalTheme.current.colors
    // A blank or whitespace-only name falls back to the default label, which serves as both the
    // title and the avatar placeholder.
    val titleText = displayName.trim().ifEmpty { "用户" }

    // Column layout, top to bottom: the header block, the message list that takes the remaining
    // height, and the input.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(defaultColors.bgColorDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(defaultColors.bgColorOperate),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The toolbar row has a fixed height of 56dp, and all its children are centred
            // vertically.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The click target is only the 24dp icon itself, not the whole row.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(onClick = onBack),
                    tint = defaultColors.textColorLink,
                )
                Spacer(modifier = Modifier.width(12.dp))

                // A blank URL is turned into null, so the avatar shows the placeholder text
                // instead of loading an empty address.
                val hasAvatar = !avatarUrl.isNullOrBlank()
                Avatar(
                    content = AvatarContent.Image(
                        imageUrl = if (hasAvatar) avatarUrl else null,
                        placeholderText = titleText,
                    ),
                    size = AvatarSize.S,
                    shape = AvatarShape.Round,
                )

                Spacer(modifier = Modifier.width(10.dp))
                // Long names are cut to a single line with an ellipsis, so they cannot push the
                // header taller.
                Text(
                    text = titleText,
                    color = defaultColors.textColorPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.W600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The divider sits inside the header column and shares its background, which separates
            // the header from the message list.
            HorizontalDivider(
                thickness = 1.dp,
                color = defaultColors.strokeColorSecondary,
            )
        }

        // weight(1f) gives the list all the height the header and input leave free, which keeps
        // the input at the bottom.
        MessageList(
            conversationID = atomicConversationId,
            modifier = Modifier.weight(1f),
        )

        // navigationBarsPadding lifts the input above the system navigation bar. A null
        // onMessageSent is passed through unchanged.
        MessageInput(
            conversationID = atomicConversationId,
            modifier = Modifier.navigationBarsPadding(),
            onMessageSent = onMessageSent,
        )
    }
}
