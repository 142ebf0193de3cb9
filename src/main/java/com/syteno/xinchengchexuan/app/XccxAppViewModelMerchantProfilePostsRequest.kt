/*
 * Captures a merchant id so that invoking the object suspends on the repository and returns one
 * cursor page of that merchant's public posts.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.PublicPost

internal class XccxAppViewModelMerchantProfilePostsRequest(
    private val model: XccxAppViewModel,
    private val merchantId: String,
) {
    suspend operator fun invoke(): RepositoryResult<CursorPage<PublicPost>> = with(model) {
        repository.getMerchantPosts(merchantId)
    }
}
