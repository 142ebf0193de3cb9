/*
 * Adapts a per-record key selector to index form, so each key follows its record rather than its
 * position.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.MerchantListingCostRecord

internal class MerchantListingCostsKeyedItems(
    private val key: (MerchantListingCostRecord) -> Any,
    private val items: List<MerchantListingCostRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
