/* Stands in for the TUIKit atomicx album picker's media item base (not in the vendored slice): one MediaStore row. */
package io.trtc.tuikit.atomicx.albumpicker.model

import android.net.Uri

open class BaseBean(
    var id: Long = 0,
    var name: String = "",
    var path: String = "",
    var finalUri: Uri = Uri.EMPTY,
) {
    val isVideo: Boolean get() = this is VideoBean
}
