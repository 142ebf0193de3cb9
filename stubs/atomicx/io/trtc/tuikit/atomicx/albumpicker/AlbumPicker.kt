/*
 * Stands in for the TUIKit atomicx album picker (not in the vendored slice): an activity listing the
 * device's images and videos from MediaStore in a grid (the vendored grid items), by album, with
 * selection up to the configured count; sending hands each picked file to the listener.
 */
package io.trtc.tuikit.atomicx.albumpicker

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumGridItem
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.AlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.LocalAlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.interfaces.AlbumPickerListener
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.basecomponent.utils.ContextProvider

enum class PickMode { IMAGE, VIDEO, ALL }

data class AlbumPickerConfig(val pickMode: PickMode = PickMode.ALL, val maxCount: Int = 9, val gridCount: Int = 4, val primaryColor: String? = null)

class AlbumPickerModel(val id: Long, val mediaPath: String, val mediaType: Int, val videoThumbnailPath: String?, val isOrigin: Boolean)

object AlbumPicker {
    internal var config = AlbumPickerConfig()
    internal var listener: AlbumPickerListener? = null

    fun pickMedia(config: AlbumPickerConfig, listener: AlbumPickerListener) {
        this.config = config
        this.listener = listener
        val context = ContextProvider.getAppContext()
        context.startActivity(Intent(context, AlbumPickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

class AlbumPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = AlbumPicker.config
        val model = AlbumPickerViewModel(config.maxCount).apply { load(contentResolver, config.pickMode) }
        setContent {
            val bucket by model.currentBucketFlow.collectAsState()
            val selected by model.selectedMediaListFlow.collectAsState()
            val items = bucket.albumList
            CompositionLocalProvider(LocalAlbumPickerViewModel provides model) {
                Column {
                    Text(bucket.bucketName)
                    LazyVerticalGrid(GridCells.Fixed(config.gridCount), Modifier.weight(1f)) {
                        items(items.size, itemContent = { AlbumGridItem(items, model::toggleSelectMedia)(this, it) })
                    }
                    Button(onClick = { send(selected) }, Modifier.fillMaxWidth(), enabled = selected.isNotEmpty()) {
                        Text("${stringResource(R.string.album_picker_send)}(${selected.size})")
                    }
                }
            }
        }
    }

    // The picked files go over as they are (the original), each at full progress.
    private fun send(selected: List<BaseBean>) {
        val listener = AlbumPicker.listener
        selected.forEachIndexed { index, bean ->
            val type = if (bean.isVideo) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            listener?.onProgress(AlbumPickerModel(bean.id, bean.path, type, null, true), index, 1.0)
        }
        listener?.onFinishedSelect(selected.size)
        finish()
    }
}
