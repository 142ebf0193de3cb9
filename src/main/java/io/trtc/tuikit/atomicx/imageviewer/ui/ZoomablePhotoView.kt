/*
 * Bridges PhotoView into Compose: one view instance is kept, configured once in the factory, and
 * each update asks Coil's shared loader to decode data directly into it.
 */
package io.trtc.tuikit.atomicx.imageviewer.ui

import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import io.trtc.tuikit.atomicx.imageviewer.ui.photoview.PhotoView

/**
 * Thin Compose bridge around [PhotoView]. Handles zoom/pan internally and reports single-tap
 * via [onTap].
 */
@Composable
fun ZoomablePhotoView(
    modifier: Modifier = Modifier,
    data: Any,
    onTap: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember returns this same PhotoView on every recomposition, so the factory only configures
    // an existing instance.
    val photoView = remember { PhotoView(context) }
    // The factory runs once, while update also runs on later recompositions and enqueues a new
    // request for data each time.
    AndroidView(
        factory = {
            photoView.apply {
                // MATCH_PARENT lets the view fill whatever bounds the modifier gives it.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The tap coordinates are dropped; callers only learn that a single tap happened.
                setOnPhotoTapListener { _, _, _ -> onTap() }
            }
        },
        modifier = modifier,
        update = {
            SingletonImageLoader.get(photoView.context).enqueue(
                ImageRequest.Builder(photoView.context).data(data).target(photoView).build()
            )
        },
    )
}
