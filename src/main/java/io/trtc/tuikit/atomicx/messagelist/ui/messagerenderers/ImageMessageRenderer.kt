/*
 * Shows an image message as a sized thumbnail with a read-receipt indicator on top of it. Render
 * gets the interaction handler from a composition local, sizes the image from the message's
 * original dimensions, calls onRendered once, and sends taps and long presses on the image to the
 * handler.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.ImageUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class ImageMessageRenderer : MessageRenderer {

    @Composable
    override fun Render(message: MessageInfo) {
        val interactionHandler = LocalInteractionHandler.current
        val context = LocalContext.current

        // Non-positive dimensions fall back to 100
        val width = message.messageBody?.originalImageWidth?.takeIf { it > 0 } ?: 100
        val height = message.messageBody?.originalImageHeight?.takeIf { it > 0 } ?: 100

        // When both dimensions are missing, the size is computed from a 100 by 100 source.
        val imageSize = ImageUtils.calculateOptimalSize(width, height)

        // The Unit key makes onRendered run once each time this enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            interactionHandler.onRendered()
        }

        Box(contentAlignment = Alignment.TopStart) {
            // Loads the thumbnail path, not the original image. The same drawable is used while
            // loading and on error.
            AsyncImage(
                model = message.messageBody?.thumbImagePath,
                contentDescription = null,
                imageLoader = ImageUtils.getImageLoader(),
                modifier = Modifier
                    .size(imageSize)
                    .pointerInput(Unit) {
                        // Because pointerInput is keyed on Unit, this detector and the handler it
                        // captured stay the same across recompositions.
                        detectTapGestures(
                            onLongPress = { interactionHandler.onLongPress() },
                            onTap = { interactionHandler.onTap() }
                        )
                    },
                placeholder = painterResource(R.drawable.message_list_image_error_image),
                error = painterResource(R.drawable.message_list_image_error_image),
                contentScale = ContentScale.Crop
            )

            // It is declared after the image in the Box, so it draws over the bottom-end corner, 8
            // dp in from the edge.
            MessageReadReceiptIndicator(
                message = message,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp)
            )
        }
    }
}
