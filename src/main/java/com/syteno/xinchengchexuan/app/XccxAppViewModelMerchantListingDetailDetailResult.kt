/*
 * Binds a view model, stored session and listing id, then on invocation fetches the merchant
 * listing detail through the view model's repository.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingDetail

internal class XccxAppViewModelMerchantListingDetailDetailResult(
    private val model: XccxAppViewModel,
    private val session: StoredAppSession,
    private val listingId: String,
) {
    suspend operator fun invoke(): RepositoryResult<MerchantListingDetail> = with(model) {
        repository.getMerchantListingDetail(session.accessToken, listingId)
    }
}
