/*
 * Draws a video message as a tappable thumbnail. The snapshot's dimensions are passed through
 * ImageUtils to size the image. A play icon is centred over the snapshot, and the bottom-end
 * corner shows the duration and the read-receipt indicator. Taps and long presses go to the
 * interaction handler taken from the composition local, and that handler is also told once when
 * the message is rendered.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.DateTimeUtils
import io.trtc.tuikit.atomicx.messagelist.utils.ImageUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class VideoMessageRenderer : MessageRenderer {

    /**
     * Only delegates to the MessageRenderer default, so this renderer uses the same render config
     * as the interface supplies.
     */
    override val renderConfig: MessageRenderConfig
        get() = super.renderConfig

    @Composable
    override fun Render(message: MessageInfo) {
        val messageBody = message.messageBody
        // A missing body or a non-positive width falls back to 100. For example, null or 0 becomes
        // 100, while 640 stays 640. Height follows the same rule, so calculateOptimalSize only
        // ever receives positive values.
        val videoWidth = if ((messageBody?.videoSnapshotWidth ?: 0) > 0) messageBody?.videoSnapshotWidth ?: 0 else 100
        val videoHeight = if ((messageBody?.videoSnapshotHeight ?: 0) > 0) messageBody?.videoSnapshotHeight ?: 0 else 100
        val optimalSize = ImageUtils.calculateOptimalSize(videoWidth, videoHeight)
        val context = LocalContext.current
        val interactionHandler = LocalInteractionHandler.current
        val colors = LocalTheme.current.colors

        // Keyed on Unit, so onRendered runs once when this item enters composition and not on each
        // recomposition.
        LaunchedEffect(Unit) {
            interactionHandler.onRendered()
        }

        Box(
            modifier = Modifier.pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = {
                        interactionHandler.onLongPress()
                    },
                    onTap = {
                        interactionHandler.onTap()
                    }
                )
            },
            contentAlignment = Alignment.Center
        ) {
            // The model path may be null. The same drawable is shown while loading and on failure.
            // Crop fills the computed box and trims the edges when the snapshot's aspect ratio
            // differs from it.
            AsyncImage(
                model = message.messageBody?.videoSnapshotPath,
                null,
                imageLoader = ImageUtils.getImageLoader(),
                modifier = Modifier.size(optimalSize),
                placeholder = painterResource(id = R.drawable.message_list_image_error_image),
                error = painterResource(id = R.drawable.message_list_image_error_image),
                contentScale = ContentScale.Crop
            )

            // Unspecified tint keeps the drawable's own colours instead of applying the theme's
            // content colour.
            Icon(
                painter = painterResource(id = R.drawable.message_list_video_play_icon),
                contentDescription = "",
                tint = Color.Unspecified
            )

            // Aligned to the Box's bottom-end corner, so the duration and receipt overlay the
            // thumbnail rather than sitting below it.
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The duration is passed as is, possibly null when the body is missing, and
                // formatSmartTime decides how to display it.
                Text(
                    DateTimeUtils.formatSmartTime(messageBody?.videoDuration),
                    modifier = Modifier
                        .background(colors.bgColorElementMask, RoundedCornerShape(4.dp))
                        .padding(horizontal = 2.dp),
                    fontSize = 10.sp,
                    color = colors.textColorButton
                )
                // Keeps a fixed gap between the duration label and the receipt indicator, which is
                // shifted up 4dp.
                Spacer(Modifier.width(6.dp))

                // Message Read Receipt Indicator
                MessageReadReceiptIndicator(
                    message = message,
                    modifier = Modifier
                        .offset(y = (-4).dp)
                        .padding(end = 8.dp)
                )
            }
        }
    }
}
