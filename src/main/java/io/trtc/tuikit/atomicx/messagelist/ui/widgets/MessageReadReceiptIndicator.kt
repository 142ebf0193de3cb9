/*
 * Shows a 16 dp read-receipt icon for a message, or nothing when isShowReadReceipt is false. The
 * drawable is picked by isUnread, and the tint is picked separately by isAllRead. A message that
 * is neither unread nor all read gets the all-read icon in the secondary colour.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.utils.isAllRead
import io.trtc.tuikit.atomicx.messagelist.utils.isShowReadReceipt
import io.trtc.tuikit.atomicx.messagelist.utils.isUnread
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * 消息送达已读态状态提示
 */
@Composable
fun MessageReadReceiptIndicator(
    message: MessageInfo,
    modifier: Modifier = Modifier
) {
    val colors = LocalTheme.current.getColors()
    // Returning early emits nothing, so the caller's modifier is never applied and the indicator
    // takes no space.
    if (!message.isShowReadReceipt()) {
        return
    }
    val iconRes = if (message.isUnread()) {
        R.drawable.message_list_unread_icon
    } else {
        R.drawable.message_list_all_read_icon
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (message.isAllRead()) colors.textColorLink else colors.textColorSecondary
        )
    }
}
