/*
 * Turns a per-region content-type function into an index-based lookup that reads items[index].
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.Region

private class FindCarLocationContentType(
  private val contentType: (Region) -> Any?,
  private val items: List<Region>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
