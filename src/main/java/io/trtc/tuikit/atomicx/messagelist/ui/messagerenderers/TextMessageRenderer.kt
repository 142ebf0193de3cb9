/*
 * Renders a text message body, with its emoji turned into inline content, inside a Box that also
 * overlays a read-receipt indicator in the lower-right corner. The text colour depends on whether
 * the current user sent the message. The Box gets extra bottom space only when a read receipt is
 * needed, so the indicator has room.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.emojipicker.rememberEmojiText
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class TextMessageRenderer: MessageRenderer {

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.getColors()
        val textColor = if (!message.isSelf) colors.textColorPrimary else colors.textColorAntiPrimary

        // A missing body or text falls back to an empty string, so rememberEmojiText always gets a
        // non-null value.
        val text = message.messageBody?.text ?: ""
        val (annotatedString, inlineContent) = rememberEmojiText(text)

        // The 8dp bottom padding leaves room for the indicator's 6dp downward offset, so the
        // indicator stays inside the Box when a receipt is shown.
        val boxModifier = Modifier.padding(bottom = if (message.needReadReceipt) 8.dp else 0.dp)

        Box(
            modifier = boxModifier,
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                color = textColor,
                fontSize = 14.sp,
                text = annotatedString,
                inlineContent = inlineContent,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )

            // It is drawn after the Text, so it sits on top of it. BottomEnd alignment plus the
            // offset places it at the lower right, over the text's bottom padding.
            MessageReadReceiptIndicator(
                message = message,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(y = 6.dp)
                    .padding(end = 8.dp)
            )

        }
    }
}
