/*
 * Content-type function that returns null for every item, so all items share a single type.
 */
package com.syteno.xinchengchexuan.screens

private object FavoriteListingNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
