package com.syteno.xinchengchexuan.screens

/**
 * Returns false for whitespace-only strings as well as empty ones.
 */
private object MerchantListingNotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String) = value.isNotBlank()
}
