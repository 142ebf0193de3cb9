/*
 * Three outcomes of loading vehicle attributes: new data, data unchanged at a given version, or a
 * failure with a code.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppVehicleAttributes

/**
 * Same shape as AppRegionsResult: only Updated always carries a requestId.
 */
sealed interface AppVehicleAttributesResult {
    data class Updated(
        val data: AppVehicleAttributes,
        val requestId: String
    ) : AppVehicleAttributesResult

    data class NotModified(
        val version: String,
        val requestId: String?
    ) : AppVehicleAttributesResult

    /**
     * When the caller passes nothing, a failure is not retryable and carries no request id.
     */
    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean = false,
        val requestId: String? = null
    ) : AppVehicleAttributesResult
}
