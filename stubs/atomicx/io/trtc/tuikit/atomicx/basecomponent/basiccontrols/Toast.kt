/* Stands in for the TUIKit atomicx toast (not in the vendored slice): the platform toast. */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import android.content.Context

object Toast {
    fun error(context: Context, text: String) = android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show()
}
