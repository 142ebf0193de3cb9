/*
 * Fetches merchant listing statistics for a range and date window when invoked, passing the
 * caller's token and date bounds through unchanged.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingStatsData

internal class XccxAppViewModelMerchantStatsListings(
    private val model: XccxAppViewModel,
    private val accessToken: String,
    private val range: String,
    private val startDate: String,
    private val endDate: String,
) {
    suspend operator fun invoke(): RepositoryResult<MerchantListingStatsData> = with(model) {
        // The fixed 5 is passed on every call, so callers of this class cannot change it.
        repository.getMerchantListingStats(
            accessToken,
            range,
            5,
            startDate,
            endDate,
        )
    }
}
