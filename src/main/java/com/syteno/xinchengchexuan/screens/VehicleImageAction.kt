/*
 * Turns a move from one image index to another into a MoveVehicleImage intent sent through
 * dispatch.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent

internal class VehicleImageAction(
    private val dispatch: (AppIntent) -> Unit
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        dispatch(AppIntent.MoveVehicleImage(from, to))
    }
}
