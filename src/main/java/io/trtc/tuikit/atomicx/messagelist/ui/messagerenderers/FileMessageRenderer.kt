/*
 * Renders a file message as a rounded card with a generic file icon and the file name. Below the
 * card, the formatted size sits at the start, and a download status text plus the read receipt
 * indicator sit at the end. Taps and long presses on the card go to the interaction handler read
 * from a composition local. The status text is recomputed only when the file path or the progress
 * changes.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.FileUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Holds no state of its own. Everything it draws comes from the passed MessageInfo and from the
 * context, theme and interaction handler locals.
 */
class FileMessageRenderer : MessageRenderer {
    @Composable
    override fun Render(
        message: MessageInfo,
    ) {
        val context = LocalContext.current
        val colors = LocalTheme.current.colors
        val handler = LocalInteractionHandler.current

        // A non-empty path is what counts as the file being available locally. A null path and an
        // empty path both fall through to the progress checks.
        val filePath = message.messageBody?.filePath
        val progress = message.progress
        // Empty once the file is local; otherwise download progress or a "not downloaded" hint
        val statusString = remember(filePath, progress) {
            when {
                !filePath.isNullOrEmpty() -> ""
                // Without a local path, both 0 and 100 show the not-downloaded string, so progress
                // 100 with an empty path still reads as not downloaded. A value such as 42 shows
                // "42%".
                progress == 100 || progress == 0 -> context.getString(R.string.message_list_not_download)
                else -> "${message.progress}%"
            }
        }
        Box(
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        ) {
            ConstraintLayout(
                modifier = Modifier
                    .padding(start = 12.dp, end = 12.dp)
                    .pointerInput(filePath) {
                        // The gesture block restarts only when filePath changes. Both callbacks
                        // are invoked without the message, so the handler itself must already tie
                        // them to this message.
                        detectTapGestures(
                            onLongPress = { handler.onLongPress.invoke() },
                            onTap = { handler.onTap.invoke() }
                        )
                    }
                    .widthIn(min = 180.dp, max = 280.dp)
            ) {
                // The size text and the status row both hang 12dp below the file row. One is
                // pinned to the parent start and the other to the parent end, so they share a line
                // at opposite edges.
                val (fileRow, sizeText, statusRow) = createRefs()
                Row(
                    modifier = Modifier
                        .constrainAs(fileRow) {
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            top.linkTo(parent.top)
                        }
                        .background(color = colors.bgColorOperate, shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Icon(
                        modifier = Modifier.size(22.dp),
                        painter = painterResource(R.drawable.message_list_file_type_icon_none),
                        contentDescription = "",
                        tint = Color.Unspecified,
                    )
                    // Falls back to an empty name when the body or the name is null. Long names
                    // are cut to one line with an ellipsis.
                    Text(
                        text = message.messageBody?.fileName ?: "",
                        color = colors.textColorPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W500,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Text(
                    modifier = Modifier.constrainAs(sizeText) {
                        start.linkTo(parent.start)
                        top.linkTo(fileRow.bottom, margin = 12.dp)
                    },
                    text = FileUtils.formatFileSize(message.messageBody?.fileSize),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W400,
                    color = if (message.isSelf) colors.textColorAntiSecondary else colors.textColorSecondary
                )
                Row(
                    modifier = Modifier.constrainAs(statusRow) {
                        end.linkTo(parent.end)
                        top.linkTo(fileRow.bottom, margin = 12.dp)
                    },
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // An empty status means the file is local, so only the text is skipped. The
                    // spacer and the read receipt are still drawn.
                    if (statusString.isNotEmpty()) {
                        Text(
                            text = statusString,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.W400,
                            color = if (message.isSelf) colors.textColorAntiSecondary else colors.textColorSecondary,
                            modifier = Modifier,
                        )
                    }
                    // This spacer is drawn even without status text, which leaves a 6dp gap before
                    // the indicator.
                    Spacer(modifier = Modifier.width(6.dp))
                    MessageReadReceiptIndicator(message, Modifier)
                }
            }
        }
    }
}
