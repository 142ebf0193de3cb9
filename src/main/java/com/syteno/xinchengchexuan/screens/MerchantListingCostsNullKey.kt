/*
 * Function object that ignores its argument and always returns null.
 */
package com.syteno.xinchengchexuan.screens

internal object MerchantListingCostsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
