/*
 * Holds a view model and listing id so that a later suspend call fetches that listing's public
 * vehicle parameters.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.PublicVehicleParameters

internal class XccxAppViewModelListingDetailParameterResult(
    private val model: XccxAppViewModel,
    private val listingId: String,
) {
    suspend operator fun invoke(): RepositoryResult<PublicVehicleParameters> = with(model) {
        repository.getVehicleParameters(listingId)
    }
}
