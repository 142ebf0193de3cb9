/*
 * Turns a per-item key function into an index-based one over items, returning non-null keys.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.AppFollowSummary

private class FollowingItemKey(
    private val key: (AppFollowSummary) -> Any,
    private val items: List<AppFollowSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
