/*
 * Renders one vehicle attachment in a lazy list by casting the item at the index to
 * VehicleAttachmentState and showing it with ListingVehicleAttachmentTile. Its delete action uses
 * the attachment's position in editor.vehicleAttachments rather than the list index, so the list
 * may hold other entries before it.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.ListingEditorState
import com.syteno.xinchengchexuan.app.VehicleAttachmentState

class ListingVehicleAttachmentItem(
    private val items: List<Any>,
    private val editor: ListingEditorState,
    private val imageLoader: ImageLoader,
    private val dispatch: (AppIntent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val attachment = items[index] as VehicleAttachmentState
        // indexOf compares with equals and returns the first match, or -1 when absent.
        val attachmentIndex = editor.vehicleAttachments.indexOf(attachment)
        ListingVehicleAttachmentTile(
            attachment = attachment,
            imageLoader = imageLoader,
            onDelete = remember(dispatch, attachmentIndex) {
                RemoveVehicleAttachmentAction(
                    dispatch,
                    attachmentIndex
                )
            }
        )
    }
}
