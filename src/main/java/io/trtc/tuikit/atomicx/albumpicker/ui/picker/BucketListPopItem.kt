/*
 * Adapts a bucket list and a click callback into a composable that draws the row at an index.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.albumpicker.model.BucketBean

class BucketListPopItem(
    private val items: List<BucketBean>,
    private val onItemClick: (BucketBean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index beyond the bucket list throws IndexOutOfBoundsException.
        BucketItem(items[index], onItemClick)
    }
}
