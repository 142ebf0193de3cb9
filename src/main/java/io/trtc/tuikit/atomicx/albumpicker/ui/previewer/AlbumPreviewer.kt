/*
 * Shows a full-screen preview of album media in Compose, paging through either the current
 * bucket's album list or, when no bean is given, the selected media. The top-level PreviewContent
 * keeps the item on screen in state and passes it to a header, a pager, a thumbnail strip and a
 * footer. Each of these reads selectedMediaListFlow from the album picker view model, so toggling
 * selection in the header updates the check mark, the strip and the send counter together. The
 * pager reports page changes back through onCurrentChanged, and a thumbnail click sets the current
 * item, which makes the pager scroll to it. Images render in a Glide-loaded PhotoView; other items
 * get a VideoView behind a Coil thumbnail and a play button.
 */
package io.trtc.tuikit.atomicx.albumpicker.ui.previewer

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.ImageBean
import io.trtc.tuikit.atomicx.albumpicker.ui.component.photoview.PhotoView
import io.trtc.tuikit.atomicx.albumpicker.ui.component.videoview.VideoView
import io.trtc.tuikit.atomicx.albumpicker.ui.picker.LocalAlbumPickerViewModel
import io.trtc.tuikit.atomicx.albumpicker.util.CoilImageLoader
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import kotlin.ranges.coerceAtLeast

@Composable
fun PreviewContent(
    bean: BaseBean?,
    onDismiss: () -> Unit,
    onSendClick: () -> Unit
) {
    val albumPickerViewModel = LocalAlbumPickerViewModel.current
    val allSelectedItems by albumPickerViewModel.selectedMediaListFlow.collectAsState()
    // Reads the same view model as albumPickerViewModel; its currentBucketFlow supplies the list
    // that is paged when a bean is passed in.
    val bucketViewModel = LocalAlbumPickerViewModel.current
    val currentBucket by bucketViewModel.currentBucketFlow.collectAsState()


    // Defaults to the bucket's album list and is replaced below by the selection when no bean was
    // given.
    var list = currentBucket.albumList
    // Remembered with no key, so it keeps the last shown item across recompositions; the pager and
    // the thumbnail strip both write to it.
    var currentMedia by remember { mutableStateOf(bean) }

    // Re-runs on every selection change; in selection mode, unselecting the last item from the
    // header empties the list and closes the preview, for example one selected item toggled off
    // leaves zero and triggers onDismiss.
    LaunchedEffect(allSelectedItems) {
        if (bean == null && allSelectedItems.isEmpty()) {
            onDismiss()
        }
    }

    // Without an explicit bean, the preview shows the selected media
    if (bean == null) {
        list = allSelectedItems
        if (list.isEmpty()) {
            LaunchedEffect(Unit) {
                onDismiss()
            }
            // Returning skips the Scaffold; the dismiss call sits in an effect so it runs after
            // composition instead of during it.
            return
        }
        // Starts on the first selected item; since this runs during composition, it is repeated
        // each time this function recomposes in selection mode.
        currentMedia = list.first()
    }

    Scaffold(
        modifier = Modifier
            .background(Color(0xFF333333))
            .systemBarsPadding(),
        topBar = { PreviewHeader(onBackClick = { onDismiss() }, currentBean = currentMedia!!, previewList = list) },
        bottomBar = {
            PreviewFooter(onSendClick = onSendClick)
        }
    ) { innerPadding ->
        if (list.isEmpty() || currentMedia == null) {
            LaunchedEffect(Unit) {
                onDismiss()
            }
            return@Scaffold
        }
        Box(
            modifier = Modifier
                .background(Color(0xFF333333))
                .padding(innerPadding)
        ) {
            // Calls the pager overload, told apart from this function by its modifier and list
            // parameters.
            PreviewContent(
                modifier = Modifier
                    .fillMaxSize(),
                currentBean = currentMedia!!,
                previewList = list,
                onCurrentChanged = { bean ->
                    currentMedia = bean
                })

            // Placed last in the Box so the thumbnail strip draws over the bottom of the pager.
            SelectedPhotos(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart),
                currentBean = currentMedia!!
            ) { bean ->
                if (list.contains(bean)) {
                    currentMedia = bean
                }
            }
        }

    }
}

@Composable
fun PreviewHeader(
    onBackClick: () -> Unit,
    currentBean: BaseBean,
    previewList: List<BaseBean>
) {
    val albumPickerViewModel = LocalAlbumPickerViewModel.current
    val allSelectItems by albumPickerViewModel.selectedMediaListFlow.collectAsState()

    val theme = LocalTheme.current
    val colors = theme.colors

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color(0xFF333333),
            )
            .padding(16.dp)
    ) {
        Icon(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(24.dp)
                .clickable {
                    onBackClick()
                }, imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "",
            tint = Colors.white1
        )
        // Shows a one-based position, for example the third of five items gives "3/5"; an item
        // missing from the list yields indexOf -1 and so "0/5".
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = "${previewList.indexOf(currentBean) + 1}/${previewList.size}",
            color = Colors.white1,
            fontSize = 16.sp
        )
        // Remembered with indication set to null so tapping the select control shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Row (
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(
                    indication = null,
                    interactionSource = interactionSource
                ) {
                    // Toggles the shown item in the selection; the resulting flow update redraws
                    // this check mark, the thumbnail strip and the footer count.
                    albumPickerViewModel.toggleSelectMedia(currentBean)
                }
                , verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Membership uses BaseBean equality, the same test the thumbnail strip uses to mark
            // the current item.
            if (allSelectItems.contains(currentBean)) {
                Icon(
                    imageVector = Icons.Filled.Done,
                    contentDescription = "",
                    modifier = Modifier
                        .size(16.dp)
                        .background(colors.textColorLink, CircleShape),
                    tint = Colors.white1
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .border(1.dp, Color(0xFF999999), CircleShape)
                )
            }
            Text(
                text = stringResource(R.string.album_picker_select),
                color = Color(0xFFFFFFFF),
                fontSize = 16.sp
            )
        }
    }
}

@Composable
fun PreviewContent(
    modifier: Modifier = Modifier,
    currentBean: BaseBean,
    previewList: List<BaseBean>,
    onCurrentChanged: (BaseBean) -> Unit
) {
    val albumPickerViewModel = LocalAlbumPickerViewModel.current
    val context = LocalContext.current

    // An item not found in the list gives -1, which is raised to 0 so the pager opens on the first
    // page.
    val initialIndex = previewList.indexOf(currentBean).coerceAtLeast(0)

    // pageCount is a lambda, so the page count follows the list's size whenever it is read.
    val pagerState = rememberPagerState(
        initialPage = initialIndex,
        pageCount = { previewList.size }
    )

    // Reports each newly settled page to the caller; the index check guards against the list
    // having shrunk since the page was chosen.
    LaunchedEffect(pagerState.currentPage) {
        if (previewList.isNotEmpty() && pagerState.currentPage in previewList.indices) {
            onCurrentChanged(previewList[pagerState.currentPage])
        }
    }

    // Follows changes to currentBean made outside the pager, such as thumbnail clicks, by jumping
    // without animation; when the change came from the pager itself, the target is already the
    // current page.
    LaunchedEffect(currentBean) {
        val newIndex = previewList.indexOf(currentBean).coerceAtLeast(0)
        pagerState.scrollToPage(newIndex)
    }

    Box(modifier = modifier) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            val bean = previewList[page]
            if (bean is ImageBean) {
                // The factory runs once per composed page; Glide loads the image with both the
                // disk and memory caches skipped and no transformation or animation.
                AndroidView(
                    factory = { ctx ->
                        PhotoView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            Glide.with(ctx)
                                .load(bean.finalUri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .dontTransform()
                                .dontAnimate()
                                .into(this)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Box(
                    modifier = Modifier
                ) {
                    // Remembered so each video page keeps one VideoView across recompositions; it
                    // is built from the composition's context rather than the factory's.
                    val videoView = remember {
                        VideoView(context)
                    }
                    var isPlay by remember { mutableStateOf(false) }
                    // When the page leaves composition, playback stops and the flag is reset.
                    DisposableEffect(Unit) {
                        onDispose {
                            videoView.stopPlayback()
                            isPlay = false
                        }
                    }
                    // The factory only returns the remembered view; the update block sets the
                    // video source on it.
                    AndroidView(
                        factory = { videoView },
                        modifier = Modifier,
                        update = { view ->
                            view.setVideoURI(bean.finalUri)
                        }
                    )
                    // The thumbnail and play button stay over the video until play is tapped;
                    // after that they are removed and this page offers no pause control.
                    if (!isPlay) {
                                                 AsyncImage(
                            model = bean,
                            contentDescription = "",
                            imageLoader = CoilImageLoader.getInstance(context),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )

                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier
                                .size(80.dp)
                                .align(Alignment.Center)
                                .clickable {
                                    // Starts playback before setting the flag, which hides the
                                    // overlay on the next recomposition.
                                    videoView.start()
                                    isPlay = true
                                },
                            tint = Color(0xFFFFFFFF)
                        )
                    }
                }

            }
        }
    }
}

@Composable
fun SelectedPhotos(modifier: Modifier, currentBean: BaseBean, onItemClick: (BaseBean) -> Unit) {
    val theme = LocalTheme.current
    val colors = theme.colors
    val albumPickerViewModel = LocalAlbumPickerViewModel.current
    val allSelectItems by albumPickerViewModel.selectedMediaListFlow.collectAsState()

    LazyRow (
        modifier = modifier
            .background(Color(0xFF333333))
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // One thumbnail per selected item in selection order; the current item gets a 2dp
        // link-colored border, and the others get a zero-width transparent one.
        items(allSelectItems) { item ->
            AsyncImage(
                model = item,
                contentDescription = "",
                imageLoader = CoilImageLoader.getInstance(LocalContext.current),
                modifier = Modifier
                    .size(48.dp)
                    .border(
                        width = if (item == currentBean) 2.dp else 0.dp,
                        color = if (item == currentBean) colors.textColorLink else Color.Transparent
                    )
                    .clickable { onItemClick(item) },
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun PreviewFooter(onSendClick: () -> Unit) {
    val albumPickerViewModel = LocalAlbumPickerViewModel.current
    val allSelectItems by albumPickerViewModel.selectedMediaListFlow.collectAsState()

    val theme = LocalTheme.current
    val colors = theme.colors

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color(0xFF333333)
            )
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Text(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .background(
                    color = if (allSelectItems.isEmpty()) Color(0xFF555555) else colors.textColorLink,
                    shape = RoundedCornerShape(6.dp)
                )
                .clickable(
                    indication = null,
                    interactionSource = interactionSource
                ) {
                    // Taps are ignored while the selection is empty, so onSendClick only fires
                    // with at least one item.
                    if (allSelectItems.isNotEmpty()) onSendClick()
                }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            text = "${stringResource(R.string.album_picker_send)}${if (allSelectItems.isEmpty()) "" else "(${allSelectItems.size})"}",
            color = Color(0xFFFFFFFF),
            fontSize = 16.sp,
            lineHeight = 28.sp
        )
    }

}
