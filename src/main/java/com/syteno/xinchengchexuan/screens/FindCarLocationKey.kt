/*
 * Turns a per-region key function into an index-based key lookup that reads items[index].
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.Region

private class FindCarLocationKey(
  private val key: (Region) -> Any,
  private val items: List<Region>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
