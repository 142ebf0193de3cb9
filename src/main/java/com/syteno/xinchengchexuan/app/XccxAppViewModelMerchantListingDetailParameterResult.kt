/*
 * Fetches a listing's merchant vehicle parameters when invoked, authorizing with the access token
 * read from the stored session at call time rather than at construction.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantVehicleParameters

internal class XccxAppViewModelMerchantListingDetailParameterResult(
    private val model: XccxAppViewModel,
    private val session: StoredAppSession,
    private val listingId: String,
) {
    suspend operator fun invoke(): RepositoryResult<MerchantVehicleParameters> = with(model) {
        repository.getMerchantVehicleParameters(session.accessToken, listingId)
    }
}
