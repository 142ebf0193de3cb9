/*
 * Models the outcomes of fetching region data: fresh data, an unchanged version, or a failure with
 * a retry flag.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppRegions

sealed interface AppRegionsResult {
    data class Updated(
        val data: AppRegions,
        val requestId: String
    ) : AppRegionsResult

    /**
     * Unlike Updated, requestId may be null here.
     */
    data class NotModified(
        val version: String,
        val requestId: String?
    ) : AppRegionsResult

    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean = false,
        val requestId: String? = null
    ) : AppRegionsResult
}
