/*
 * Function object form of isNotBlank, which rejects empty and whitespace-only strings.
 */
package com.syteno.xinchengchexuan.screens

internal object MerchantListingNotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String) = value.isNotBlank()
}
