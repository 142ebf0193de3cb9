/*
 * Stands in for the TUIKit atomicx album picker's view model and grid rows (not in the vendored
 * slice): MediaStore's images and videos, newest first, in one "all" album, and the selection in
 * picking order.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.picker

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.albumpicker.PickMode
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.BucketBean
import io.trtc.tuikit.atomicx.albumpicker.model.ImageBean
import io.trtc.tuikit.atomicx.albumpicker.model.VideoBean
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

val LocalAlbumPickerViewModel = staticCompositionLocalOf<AlbumPickerViewModel> { error("No AlbumPickerViewModel provided") }

class AlbumPickerViewModel(private val maxCount: Int) {
    private val currentBucket = MutableStateFlow(BucketBean())
    private val selected = MutableStateFlow<List<BaseBean>>(emptyList())
    val currentBucketFlow: StateFlow<BucketBean> = currentBucket
    val selectedMediaListFlow: StateFlow<List<BaseBean>> = selected

    fun load(resolver: ContentResolver, mode: PickMode) {
        val types = when (mode) {
            PickMode.IMAGE -> "${FileColumns.MEDIA_TYPE}=${FileColumns.MEDIA_TYPE_IMAGE}"
            PickMode.VIDEO -> "${FileColumns.MEDIA_TYPE}=${FileColumns.MEDIA_TYPE_VIDEO}"
            PickMode.ALL -> "${FileColumns.MEDIA_TYPE} IN (${FileColumns.MEDIA_TYPE_IMAGE},${FileColumns.MEDIA_TYPE_VIDEO})"
        }
        val uri = MediaStore.Files.getContentUri("external")
        val columns = arrayOf(FileColumns._ID, FileColumns.MEDIA_TYPE, MediaColumns.DISPLAY_NAME, MediaColumns.DATA, MediaColumns.DURATION)
        val all = mutableListOf<BaseBean>()
        resolver.query(uri, columns, types, null, "${MediaColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val bean = if (c.getInt(1) == FileColumns.MEDIA_TYPE_VIDEO) VideoBean(c.getInt(4)) else ImageBean()
                bean.id = c.getLong(0)
                bean.name = c.getString(2).orEmpty()
                bean.path = c.getString(3).orEmpty()
                bean.finalUri = ContentUris.withAppendedId(uri, bean.id)
                all += bean
            }
        }
        currentBucket.value = BucketBean("", all)
    }

    fun toggleSelectMedia(bean: BaseBean) {
        val now = selected.value
        selected.value = when {
            bean in now -> now - bean
            now.size >= maxCount -> now
            else -> now + bean
        }
    }
}

@Composable
fun AlbumItem(bean: BaseBean, onItemClick: (BaseBean) -> Unit) {
    val picked by LocalAlbumPickerViewModel.current.selectedMediaListFlow.collectAsState()
    val mark = if (bean in picked) Modifier.border(2.dp, LocalTheme.current.colors.textColorLink) else Modifier
    AsyncImage(bean.finalUri, bean.name, mark.padding(1.dp).aspectRatio(1f).clickable { onItemClick(bean) }, contentScale = ContentScale.Crop)
}

@Composable
fun BucketItem(bucket: BucketBean, onItemClick: (BucketBean) -> Unit) {
    val name = bucket.bucketName.ifEmpty { stringResource(R.string.album_picker_all) }
    Text("$name (${bucket.albumList.size})", Modifier.clickable { onItemClick(bucket) }.padding(16.dp))
}
