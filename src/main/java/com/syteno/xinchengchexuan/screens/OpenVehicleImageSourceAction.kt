/*
 * Binds openVehicleImageSource to a no-argument callback. Both flags are fixed at construction,
 * while the MutableState for the sheet is shared.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.runtime.MutableState
import com.syteno.xinchengchexuan.app.AppIntent

internal class OpenVehicleImageSourceAction(
    private val hasPendingUpload: Boolean,
    private val dispatch: (AppIntent) -> Unit,
    private val canAddImage: Boolean,
    private val showVehicleImageSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = openVehicleImageSource(hasPendingUpload, dispatch, canAddImage, showVehicleImageSourceSheet)
}
