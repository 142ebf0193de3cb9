package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

/**
 * Helper class for lazy list items content type extraction.
 * Every item has the null content type.
 */
private class ItemsIndexedContentType(
    private val items: List<Float>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read but not used
        items[index]
        // Returning null puts every bar in one shared content type.
        return null
    }
}
