/* Stands in for the PhotoView the TUIKit atomicx album previewer uses (not in the vendored slice): the image viewer's one. */
package io.trtc.tuikit.atomicx.albumpicker.ui.component.photoview

typealias PhotoView = io.trtc.tuikit.atomicx.imageviewer.ui.photoview.PhotoView
