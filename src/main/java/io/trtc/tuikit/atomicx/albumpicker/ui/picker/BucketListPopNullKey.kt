/*
 * Function object that returns null for every bucket list item.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

object BucketListPopNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
