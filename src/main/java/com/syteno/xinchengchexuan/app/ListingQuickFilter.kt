/*
 * Four preset quick filters for listings, declared as plain constants without values.
 */
package com.syteno.xinchengchexuan.app

enum class ListingQuickFilter {
    UNDER_FIVE_WAN,
    SUV,
    NEW_ENERGY,
    NEARLY_NEW,
}
