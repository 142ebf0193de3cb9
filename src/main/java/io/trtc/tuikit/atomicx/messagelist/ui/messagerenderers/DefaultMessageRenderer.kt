/*
 * Acts as a fallback renderer that ignores the message's content. It shows a localized notice that
 * this custom message type is unsupported, using the primary text colour and the interface's
 * default render config.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class DefaultMessageRenderer : MessageRenderer {

    /**
     * This returns the inherited default unchanged.
     */
    override val renderConfig: MessageRenderConfig
        get() = super.renderConfig

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.colors
        // The message parameter is never read, so every message routed here looks identical.
        Text(
            stringResource(R.string.message_list_message_tips_unsupport_custom_message),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.textColorPrimary,
            fontSize = 14.sp
        )
    }
}
