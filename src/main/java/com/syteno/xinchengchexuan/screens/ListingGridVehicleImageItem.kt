/*
 * Renders one vehicle photo cell in a lazy grid. It casts the item at the index to
 * VehicleImageState and passes it to ListingVehiclePhotoTile with the editor's image count. The
 * width is one tile plus one spacing, and the delete and move callbacks are remembered until their
 * keys change.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.ListingEditorState
import com.syteno.xinchengchexuan.app.VehicleImageState

class ListingGridVehicleImageItem(
    private val items: List<Any>,
    private val imageLoader: ImageLoader,
    private val editor: ListingEditorState,
    private val gridTileWidth: Float,
    private val gridSpacing: Float,
    private val dispatch: (AppIntent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not a
        // VehicleImageState.
        val image = items[index] as VehicleImageState
        val imageCount = editor.vehicleImages.size
        // For example, a tile width of 100 and spacing of 8 give 108 dp.
        val availableWidth = gridTileWidth + gridSpacing
        ListingVehiclePhotoTile(
            scope = scope,
            image = image,
            imageLoader = imageLoader,
            index = index,
            imageCount = imageCount,
            availableWidth = Dp(availableWidth),
            dragModifier = Modifier,
            onDelete = remember(dispatch, index) { RemoveVehicleImageAction(dispatch, index) },
            onMove = remember(dispatch) { VehicleImageAction(dispatch) }
        )
    }
}
