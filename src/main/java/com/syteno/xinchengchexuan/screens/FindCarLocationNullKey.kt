/*
 * A function object that ignores its argument and always returns null.
 */
package com.syteno.xinchengchexuan.screens

private object FindCarLocationNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
