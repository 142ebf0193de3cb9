package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.PublicListingSummary

private class ListingIndexedNullContentType(
  private val items: List<PublicListingSummary>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Nothing? {
    // Still throws for an out-of-range index before null is returned.
    items[index]
    return null
  }
}
