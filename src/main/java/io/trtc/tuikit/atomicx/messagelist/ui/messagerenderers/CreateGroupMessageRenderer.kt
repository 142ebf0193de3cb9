/*
 * Renders a centred, secondary-coloured line announcing that the sender created a group or a
 * community. Render gets the sender's display name and parses the custom message's JSON data into
 * a dictionary. It then checks the dictionary's "cmd" entry to choose between two localized
 * phrases and joins the name and phrase into one Text.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.utils.getSenderDisplayName
import io.trtc.tuikit.atomicx.messagelist.utils.jsonData2Dictionary
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class CreateGroupMessageRenderer : MessageRenderer {

    /**
     * Passes false explicitly, while the other renderers here return the interface default.
     */
    override val renderConfig: MessageRenderConfig = MessageRenderConfig(false)

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.colors

        val senderName = message.getSenderDisplayName()
        val data = message.messageBody?.customMessage?.data
        // If the dictionary is null, has no "cmd" key, or holds it as a non-Double, the check
        // below is false and the group wording is used. For example, cmd 1.0 gives the community
        // text and cmd 2.0 gives the group text.
        val dictionary = jsonData2Dictionary(data)
        // A "cmd" value of 1 marks the creation of a community rather than a group
        val isCommunity = (dictionary?.get("cmd") as? Double) == 1.0

        val textContent = if (isCommunity) {
            stringResource(R.string.message_list_create_community)
        } else {
            stringResource(R.string.message_list_create_group)
        }

        // The name and phrase are joined with a single space, so the localized strings must read
        // as a predicate following the name.
        val displayText = "$senderName $textContent"

        Text(
            text = displayText,
            modifier = Modifier.fillMaxWidth(),
            color = colors.textColorSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center
        )
    }
}
