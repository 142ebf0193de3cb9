/*
 * Exposes merchantListingAttributeName as a reusable (String) -> String function object.
 */
package com.syteno.xinchengchexuan.screens

internal object MerchantListingAttributeNameFunction : (String) -> String {
    override fun invoke(attribute: String) = merchantListingAttributeName(attribute)
}
