/*
 * A click callback that dispatches a request to remove the vehicle image at its stored index.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent

internal class RemoveVehicleImageAction(
    private val dispatch: (AppIntent) -> Unit,
    private val imageIndex: Int
) : () -> Unit {
    override fun invoke() {
        dispatch(AppIntent.RemoveVehicleImage(imageIndex))
    }
}
