/*
 * Stands in for the TUIKit atomicx speech-to-text and translation bubbles (not in the vendored
 * slice): the extra text under a message, a spinner while it is made, collapsed to three lines
 * until opened, with hide, forward and copy.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

@Composable
fun AsrTextBubble(
    isSelf: Boolean, isProcessing: Boolean, targetText: String?, isExpanded: Boolean,
    onExpand: () -> Unit, onCollapse: () -> Unit, onHide: () -> Unit, onForward: () -> Unit, onCopy: () -> Unit,
) = AuxiliaryTextBubble(isSelf, isProcessing, targetText, isExpanded, onExpand, onCollapse, onHide, onForward, onCopy)

@Composable
fun TranslationBubble(
    isSelf: Boolean, isProcessing: Boolean, targetText: String?, isExpanded: Boolean,
    onExpand: () -> Unit, onCollapse: () -> Unit, onHide: () -> Unit, onForward: () -> Unit, onCopy: () -> Unit,
) = AuxiliaryTextBubble(isSelf, isProcessing, targetText, isExpanded, onExpand, onCollapse, onHide, onForward, onCopy)

@Composable
private fun AuxiliaryTextBubble(
    isSelf: Boolean, isProcessing: Boolean, targetText: String?, isExpanded: Boolean,
    onExpand: () -> Unit, onCollapse: () -> Unit, onHide: () -> Unit, onForward: () -> Unit, onCopy: () -> Unit,
) {
    val colors = LocalTheme.current.colors
    val background = if (isSelf) colors.bgColorBubbleOwn else colors.bgColorBubbleReciprocal
    Column(Modifier.padding(top = 4.dp).background(background, RoundedCornerShape(12.dp)).padding(12.dp, 8.dp)) {
        if (isProcessing) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            return@Column
        }
        Text(targetText.orEmpty(), Modifier.clickable(onClick = if (isExpanded) onCollapse else onExpand), color = colors.textColorPrimary, maxLines = if (isExpanded) Int.MAX_VALUE else 3)
        Row {
            listOf(R.string.message_list_hide to onHide, R.string.message_list_forward to onForward, R.string.message_list_copy to onCopy).forEach { (label, action) ->
                Text(stringResource(label), Modifier.clickable(onClick = action).padding(end = 12.dp, top = 4.dp), color = colors.textColorLink)
            }
        }
    }
}
