package io.trtc.tuikit.atomicx.userpicker

/**
 * Every index yields null, so all rows report the same content type.
 */
internal class IndexedItemContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
