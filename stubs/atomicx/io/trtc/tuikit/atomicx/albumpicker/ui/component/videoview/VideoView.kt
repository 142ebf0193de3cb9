/* Stands in for the TUIKit atomicx album previewer's video view (not in the vendored slice): the platform's VideoView. */
package io.trtc.tuikit.atomicx.albumpicker.ui.component.videoview

import android.content.Context

class VideoView(context: Context) : android.widget.VideoView(context)
