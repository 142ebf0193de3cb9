/*
 * Callback that dispatches RemoveVehicleAttachment for the index fixed at construction, so a new
 * index needs a new instance.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppIntent

internal class RemoveVehicleAttachmentAction(
    private val dispatch: (AppIntent) -> Unit,
    private val attachmentIndex: Int
) : () -> Unit {
    override fun invoke() = dispatch(AppIntent.RemoveVehicleAttachment(attachmentIndex))
}
