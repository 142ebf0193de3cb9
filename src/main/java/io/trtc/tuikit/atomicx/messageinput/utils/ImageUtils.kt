/*
 * Lazily builds one shared Coil image loader that can decode animated images, using the platform
 * animated decoder on Android P and later and the GIF decoder on older versions.
 */
package io.trtc.tuikit.atomicx.messageinput.utils

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder

internal object ImageUtils {

    /**
     * Once set, every later call returns this loader and ignores the context it is passed.
     */
    private var _imageLoader: ImageLoader? = null
    val imageLoader: ImageLoader
        @Composable
        get() {
            // Takes the context from the current composition, so this getter can only be read from
            // composable code.
            val context = LocalContext.current
            return getImageLoader(context)
        }

    fun getImageLoader(context : Context): ImageLoader {
        return _imageLoader ?: ImageLoader.Builder(context).components {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(AnimatedImageDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }.build().also {
            _imageLoader = it
        }
    }
}
