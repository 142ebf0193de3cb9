/*
 * Gives the content type of the grid item at an index.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

class AlbumGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
