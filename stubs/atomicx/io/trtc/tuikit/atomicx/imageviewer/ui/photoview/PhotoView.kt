/*
 * Stands in for the PhotoView image view the TUIKit atomicx kit bundles (not in the vendored slice):
 * an ImageView that reports a tap with its place relative to the view.
 */
package io.trtc.tuikit.atomicx.imageviewer.ui.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.ImageView

@SuppressLint("AppCompatCustomView", "ClickableViewAccessibility")
open class PhotoView(context: Context) : ImageView(context) {
    fun interface OnPhotoTapListener {
        fun onPhotoTap(view: ImageView, x: Float, y: Float)
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) = setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) listener.onPhotoTap(this, event.x / width.coerceAtLeast(1), event.y / height.coerceAtLeast(1))
        true
    }
}
