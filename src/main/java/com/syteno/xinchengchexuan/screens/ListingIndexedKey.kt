/*
 * Turns a key function that takes both position and listing into a lookup by index alone.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.PublicListingSummary

private class ListingIndexedKey(
  private val key: (Int, PublicListingSummary) -> Any,
  private val items: List<PublicListingSummary>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(index, items[index])
}
