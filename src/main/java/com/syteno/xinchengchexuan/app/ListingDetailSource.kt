/*
 * Names where a listing detail was opened; code becomes the source query parameter.
 */
package com.syteno.xinchengchexuan.app

enum class ListingDetailSource(
    val code: String,
) {
    HOME("home"),
    LISTING_LIST("listing_list"),
    KEYWORD_SEARCH("keyword_search"),
    MERCHANT_PROFILE("merchant_profile"),
}
