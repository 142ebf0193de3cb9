/*
 * Builds one shared Coil image loader for Compose and works out bounded display sizes for images.
 * getImageLoader creates the loader on its first call and caches it in a field for later calls.
 * calculateOptimalSize shrinks the image to fit maxSize, clamps the aspect ratio, and then
 * enforces minSize.
 */
package io.trtc.tuikit.atomicx.messagelist.utils

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.memory.MemoryCache
import coil3.request.allowHardware
import coil3.request.allowRgb565

object ImageUtils {

    /**
     * Set by the first getImageLoader call; later calls return it, and the context they pass is
     * not used.
     */
    private var _imageLoader: ImageLoader? = null

    @Composable
    fun getImageLoader(): ImageLoader {
        val context = LocalContext.current
        return _imageLoader ?: ImageLoader.Builder(context)
            .components {
                // On API 28 and up, AnimatedImageDecoder is used; older versions fall back to
                // GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(AnimatedImageDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .allowRgb565(true)
            .allowHardware(false)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(context, percent = 0.25)
                    .build()
            }
            .build().also {
                _imageLoader = it
            }
    }

    /**
     * Calculate optimal image display size
     */
    fun calculateOptimalSize(
        originalWidth: Int,
        originalHeight: Int,
        maxSize: Dp = 190.dp,
        minSize: Dp = 80.dp,
        minAspectRatio: Float = 0.5f,
        maxAspectRatio: Float = 2.0f
    ): DpSize {
        // Fits the longer side within maxSize and never enlarges. Example: 380x95 gives scale 0.5,
        // so 190x47.5. The ratio 4 exceeds 2, so height becomes 95, giving 190x95.
        val scale = minOf(
            maxSize.value / originalWidth,
            maxSize.value / originalHeight,
        ).coerceAtMost(1f)

        var width = (originalWidth * scale).dp.coerceAtMost(maxSize)
        var height = (originalHeight * scale).dp.coerceAtMost(maxSize)

        val aspectRatio = width / height
        when {
            aspectRatio < minAspectRatio -> {
                width = (height * minAspectRatio).coerceAtMost(maxSize)
            }

            aspectRatio > maxAspectRatio -> {
                height = (width / maxAspectRatio).coerceAtMost(maxSize)
            }
        }

        // minSize is applied last, so it can undo the aspect clamp on small images.
        width = width.coerceAtLeast(minSize)
        height = height.coerceAtLeast(minSize)

        return DpSize(width, height)
    }
}
