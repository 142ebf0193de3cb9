package io.trtc.tuikit.atomicx.imageviewer.utils

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import kotlin.math.min

object ImageUtils {

    private var imageLoader: ImageLoader? = null

    /**
     * Get the ImageLoader instance required for the current Compose environment, configured with GIF decoding capabilities
     */
    @Composable
    fun getImageLoader(): ImageLoader {
        val context = LocalContext.current
        // The loader is built once, from the context of the first composition that calls this, and
        // every later call returns that same instance.
        imageLoader?.let {
            return it
        }
        val builder = ImageLoader.Builder(context)
        val componentBuilder = ComponentRegistry.Builder()

        // On API 28 and up, animation decoding goes through AnimatedImageDecoder; older devices
        // fall back to GifDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentBuilder.add(AnimatedImageDecoder.Factory())
        } else {
            componentBuilder.add(GifDecoder.Factory())
        }

        val loader = builder.components(componentBuilder.build()).build()
        imageLoader = loader
        return loader
    }

    /**
     * Calculate the optimal display size based on the original width and height of the image
     * @param originalWidth original width
     * @param originalHeight original height
     * @param maxSize maximum display size
     * @param minSize minimum display size
     * @param minAspectRatio minimum aspect ratio limit (width/height)
     * @param maxAspectRatio maximum aspect ratio limit (width/height)
     * @return the optimal DpSize
     */
    fun calculateOptimalSize(
        originalWidth: Int,
        originalHeight: Int,
        maxSize: Dp = 190.dp,
        minSize: Dp = 80.dp,
        minAspectRatio: Float = 0.5f,
        maxAspectRatio: Float = 2.0f
    ): DpSize {
        val widthFloat = originalWidth.toFloat()
        val heightFloat = originalHeight.toFloat()

        // The smaller ratio makes the longer side land on maxSize, and capping at 1 keeps small
        // images from being enlarged. For example, 400x100 scales by 0.475 to 190x47.5, and the
        // ratio clamp then raises the height to 95.
        val scaleFactor = min(
            maxSize.value / widthFloat,
            maxSize.value / heightFloat
        ).coerceAtMost(1f)

        var width = (widthFloat * scaleFactor).dp
        var height = (heightFloat * scaleFactor).dp

        // limit the maximum size
        width = width.coerceAtMost(maxSize)
        height = height.coerceAtMost(maxSize)

        // limit the aspect ratio
        val aspectRatio = width / height
        when {
            aspectRatio < minAspectRatio -> { // too tall
                width = (height * minAspectRatio).coerceAtMost(maxSize)
            }

            aspectRatio > maxAspectRatio -> { // too wide
                height = (width / maxAspectRatio).coerceAtMost(maxSize)
            }
        }

        // ensure the minimum size
        width = width.coerceAtLeast(minSize)
        height = height.coerceAtLeast(minSize)

        return DpSize(width, height)
    }
}
