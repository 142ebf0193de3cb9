/*
 * Turns a list index into the key of that item.
 */
package com.syteno.xinchengchexuan.screens

private class LocationCityItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any by { index -> key(items[index]) }
