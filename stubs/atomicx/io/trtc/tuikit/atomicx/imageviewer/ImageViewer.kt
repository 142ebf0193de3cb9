/*
 * Stands in for the TUIKit atomicx image viewer entry (not in the vendored slice): a full-screen
 * activity paging through the images, each a vendored ZoomableImage; a tap closes it.
 */
package io.trtc.tuikit.atomicx.imageviewer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.utils.ContextProvider
import io.trtc.tuikit.atomicx.imageviewer.ui.ZoomableImage

/** One image: a URL, a file path, a Uri or anything else Coil loads. */
data class ImageElement(val data: Any)

object ImageViewer {
    internal var images: List<ImageElement> = emptyList()

    fun view(images: List<ImageElement>, index: Int) {
        if (images.isEmpty()) return
        this.images = images
        val context = ContextProvider.getAppContext()
        context.startActivity(
            Intent(context, ImageViewerActivity::class.java).putExtra("index", index.coerceIn(images.indices))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

class ImageViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = ImageViewer.images
        setContent {
            val pager = rememberPagerState(intent.getIntExtra("index", 0)) { images.size }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                HorizontalPager(pager, Modifier.fillMaxSize()) { ZoomableImage(data = images[it].data, onTap = ::finish) }
                Text("${pager.currentPage + 1}/${images.size}", Modifier.align(Alignment.BottomCenter).padding(24.dp), color = Color.White)
            }
        }
    }
}
