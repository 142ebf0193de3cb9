/*
 * Stands in for the TUIKit atomicx keyboard helper (not in the vendored slice): reports the soft
 * keyboard's show and hide animations of a window's decor view to a listener, heights in pixels.
 */
package io.trtc.tuikit.atomicx.messageinput.utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

object KeyboardAdjustHelper {
    fun attachKeyboardAdjustments(view: View?, listener: KeyBoardAdjustListener) {
        view ?: return
        ViewCompat.setWindowInsetsAnimationCallback(view, object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            private var showing = false

            private fun imeHeight(insets: WindowInsetsCompat?) = (insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0).toFloat()

            override fun onStart(animation: WindowInsetsAnimationCompat, bounds: WindowInsetsAnimationCompat.BoundsCompat): WindowInsetsAnimationCompat.BoundsCompat {
                if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
                    showing = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
                    listener.onStart(showing, bounds.upperBound.bottom.toFloat())
                }
                return bounds
            }

            override fun onProgress(insets: WindowInsetsCompat, runningAnimations: MutableList<WindowInsetsAnimationCompat>): WindowInsetsCompat {
                listener.onProgress(showing, imeHeight(insets))
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimationCompat) {
                if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
                    listener.onEnd(showing, imeHeight(ViewCompat.getRootWindowInsets(view)))
                }
            }
        })
    }

    fun detachKeyboardAdjustments(view: View?) {
        view?.let { ViewCompat.setWindowInsetsAnimationCallback(it, null) }
    }
}
