/*
 * Binds openVehicleAttachmentSource to a no-argument callback. The two flags are fixed when the
 * object is built. The sheet's MutableState is shared, so later changes to it are seen on both
 * sides.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.runtime.MutableState
import com.syteno.xinchengchexuan.app.AppIntent

internal class OpenVehicleAttachmentSourceAction(
    private val hasPendingAttachmentUpload: Boolean,
    private val dispatch: (AppIntent) -> Unit,
    private val canAddAttachment: Boolean,
    private val showVehicleAttachmentSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = openVehicleAttachmentSource(
        hasPendingAttachmentUpload,
        dispatch,
        canAddAttachment,
        showVehicleAttachmentSourceSheet
    )
}
