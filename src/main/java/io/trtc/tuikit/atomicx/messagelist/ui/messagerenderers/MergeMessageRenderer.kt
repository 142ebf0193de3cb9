/*
 * Draws a merged chat-record message as a card inside the default bubble: a one-line title, an
 * optional preview of up to four abstract lines, a divider, and a footer with a label and the
 * read-receipt indicator. Data comes only from the message's mergedMessage body, and missing parts
 * fall back to an empty title and an empty abstract list. Taps and long presses on the card go to
 * the interaction handler taken from the composition, not to the renderer.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.emojipicker.rememberEmojiKeyToName
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.highlightBackground
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class MergeMessageRenderer : MessageRenderer {
    /**
     * Lets the shared bubble draw the outer frame, so this renderer only lays out the card
     * content.
     */
    override val renderConfig = MessageRenderConfig(useDefaultBubble = true)

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.colors
        val handler = LocalInteractionHandler.current
        val context = LocalContext.current
        // The highlight uses the reciprocal bubble colour, passed to highlightBackground together
        // with the message ID.
        val highlightColor = colors.bgColorBubbleReciprocal
        // A message without a merged body still renders: the title becomes "" and the abstract
        // block is skipped.
        val mergedMessage = message.messageBody?.mergedMessage
        val title = mergedMessage?.title ?: ""
        val abstractList = mergedMessage?.abstractList ?: emptyList()

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .highlightBackground(highlightColor, message.msgID ?: "", RoundedCornerShape(4.dp))
                .pointerInput(message.msgID) {
                    // pointerInput is keyed on msgID, so this detector restarts when the row is
                    // reused for a different message.
                    detectTapGestures(
                        onLongPress = { handler.onLongPress() },
                        onTap = { handler.onTap() },
                    )
                }
                .padding(vertical = 12.dp)
        ) {
            // The title is always laid out, even when empty, and cut with an ellipsis after one
            // line.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                color = colors.textColorPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.W400,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The preview block is only added when at least one abstract entry exists.
            if (abstractList.isNotEmpty()) {
                // Entries are joined with newlines before emoji keys are converted, so ["A: hi",
                // "B: ok"] becomes two lines; with six entries, maxLines = 4 shows the first four
                // and ends with an ellipsis.
                Text(
                    text = rememberEmojiKeyToName(abstractList.joinToString("\n")),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = colors.textColorSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W400,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
            // The divider separates the content from the footer, and padding keeps it inset to
            // match the text.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), thickness = 1.dp, color = colors.shadowColor)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 16.dp)
            ) {
                // weight(1f) makes the label take the free width, which pushes the read-receipt
                // indicator to the row's end.
                Text(
                    text = stringResource(R.string.message_list_forward_chat_record),
                    color = colors.textColorSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W400,
                    modifier = Modifier.weight(1f)
                )

                MessageReadReceiptIndicator(message)
            }
        }
    }
}
