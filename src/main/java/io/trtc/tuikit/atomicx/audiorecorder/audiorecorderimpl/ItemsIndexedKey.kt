package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

/**
 * Helper class for lazy list items key extraction.
 */
private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Float>
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
