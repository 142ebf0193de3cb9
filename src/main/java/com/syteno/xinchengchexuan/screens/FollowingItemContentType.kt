/*
 * Turns a per-item content-type function into an index-based one by looking up the item in items
 * first.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.AppFollowSummary

private class FollowingItemContentType(
    private val contentType: (AppFollowSummary) -> Any?,
    private val items: List<AppFollowSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
