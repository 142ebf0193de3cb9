/*
 * Turns a per-item content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package io.trtc.tuikit.atomicx.search.ui

internal class ItemContentTypeLookup(val contentType: (Any) -> Any, val items: List<Any>) : (Int) -> Any? {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return contentType(item)
  }
}
