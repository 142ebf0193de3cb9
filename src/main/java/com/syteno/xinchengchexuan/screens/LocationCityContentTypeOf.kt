/*
 * Turns a list index into the content type of that item.
 */
package com.syteno.xinchengchexuan.screens

private class LocationCityContentTypeOf(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any by { index -> contentType(items[index]) }
