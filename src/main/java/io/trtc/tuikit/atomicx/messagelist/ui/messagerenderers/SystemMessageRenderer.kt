/*
 * Renders a system message as centred, secondary-coloured 14sp text across the full row width,
 * with no bubble around it. The shown string comes from MessageUtils, which is given the system
 * payload of the message body.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.utils.MessageUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class SystemMessageRenderer : MessageRenderer {

    /**
     * Turning off the default bubble puts the text directly in the list row instead of inside a
     * chat balloon.
     */
    override val renderConfig: MessageRenderConfig =
        MessageRenderConfig(useDefaultBubble = false)

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.getColors()

        val modifier = Modifier.fillMaxWidth()

        // A null body or a null system payload is still passed on, so getSystemInfoDisplayString
        // decides what text results.
        val text = MessageUtils.getSystemInfoDisplayString(message.messageBody?.systemMessage)
        Text(
            color = colors.textColorSecondary,
            fontSize = 14.sp,
            text = text,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.W400,
            modifier = modifier
        )
    }
}
