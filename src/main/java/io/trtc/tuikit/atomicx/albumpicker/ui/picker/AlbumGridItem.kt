/*
 * Adapts an item list and a click callback into a composable that draws the grid cell at an index.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean

class AlbumGridItem(
    private val items: List<BaseBean>,
    private val onItemClick: (BaseBean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index beyond the list throws IndexOutOfBoundsException.
        AlbumItem(items[index], onItemClick)
    }
}
