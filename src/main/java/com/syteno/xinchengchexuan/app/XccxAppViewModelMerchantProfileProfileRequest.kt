/*
 * Captures a merchant id; invoking it suspends on the repository and returns that merchant's
 * public profile wrapped in a RepositoryResult.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.PublicMerchantProfile

internal class XccxAppViewModelMerchantProfileProfileRequest(
    private val model: XccxAppViewModel,
    private val merchantId: String,
) {
    suspend operator fun invoke(): RepositoryResult<PublicMerchantProfile> = with(model) {
        repository.getMerchant(merchantId)
    }
}
