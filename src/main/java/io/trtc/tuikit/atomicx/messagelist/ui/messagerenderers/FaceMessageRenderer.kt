/*
 * Draws a face message as a fixed 100dp bundled drawable, cropped to fill, and loaded through the
 * image loader shared by ImageUtils. A Box layers the read-receipt indicator over the image's
 * bottom-end corner. The message supplies nothing to the image and is passed only to the
 * indicator.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.ImageUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Face message renderer
 *
 * Renders face messages as a placeholder image with a read receipt indicator
 */
class FaceMessageRenderer : MessageRenderer {

    override val renderConfig: MessageRenderConfig
        get() = super.renderConfig

    @Composable
    override fun Render(
        message: MessageInfo
    ) {
        // Box draws later children on top, so the indicator is painted over the image. The Box
        // centres its children, but the indicator overrides this with its own alignment.
        Box(
            contentAlignment = Alignment.Center
        ) {
            // The model is a local resource id, so no network fetch happens.
            AsyncImage(
                model = R.drawable.message_list_face_holder_icon,
                contentDescription = "FaceMessage",
                imageLoader = ImageUtils.getImageLoader(),
                modifier = Modifier.size(100.dp),
                contentScale = ContentScale.Crop
            )
            // The 8dp end padding keeps the indicator off the image's right edge.
            MessageReadReceiptIndicator(
                message = message,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp)
            )
        }
    }
}
