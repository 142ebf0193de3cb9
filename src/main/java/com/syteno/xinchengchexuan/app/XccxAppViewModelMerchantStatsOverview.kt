/*
 * Fetches the merchant statistics overview for a range and start and end dates when invoked,
 * forwarding the access token and all bounds to the repository unchanged, with no fixed extra
 * argument.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantStatsOverview

internal class XccxAppViewModelMerchantStatsOverview(
    private val model: XccxAppViewModel,
    private val accessToken: String,
    private val range: String,
    private val startDate: String,
    private val endDate: String,
) {
    suspend operator fun invoke(): RepositoryResult<MerchantStatsOverview> = with(model) {
        repository.getMerchantStatsOverview(
            accessToken,
            range,
            startDate,
            endDate,
        )
    }
}
