/* Stands in for the TUIKit atomicx album picker's image loader holder (not in the vendored slice): the app's one Coil loader. */
package io.trtc.tuikit.atomicx.albumpicker.util

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader

object CoilImageLoader {
    fun getInstance(context: Context): ImageLoader = SingletonImageLoader.get(context)
}
