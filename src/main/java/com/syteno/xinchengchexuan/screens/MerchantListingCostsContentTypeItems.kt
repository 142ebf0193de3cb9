/*
 * Adapts a per-record content-type selector to index form: index i yields contentType(items[i]).
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.MerchantListingCostRecord

internal class MerchantListingCostsContentTypeItems(
    private val contentType: (MerchantListingCostRecord) -> Any?,
    private val items: List<MerchantListingCostRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
