/*
 * Singleton function object that returns a listing cost record's costId.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.MerchantListingCostRecord

internal object MerchantListingCostIdProperty : (MerchantListingCostRecord) -> Long {
    override fun invoke(record: MerchantListingCostRecord) = record.costId
}
