/*
 * Renders the post composer for both new and edited posts from one PostEditorState held in
 * AppUiState. Every field edit builds a full copy of that state and sends it back as
 * AppIntent.UpdatePostEditor, so the screen keeps no form state of its own and redraws from
 * whatever the state holder returns. The post type decides which extra field groups the LazyColumn
 * adds, and the choice grids are built by optionGrid from fixed code and label lists. Images,
 * saving a draft, submitting, going back and the discard dialog are all driven by dispatched
 * intents and state flags.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.PostEditorState
import com.syteno.xinchengchexuan.app.maximumPostImageCount
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxCyanSoft
import com.syteno.xinchengchexuan.design.XccxCyanStrong
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxLine
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxNavy

/**
 * Each platform provides its own actual date source through these expect declarations; the year
 * sets the range of the year choice grids.
 */
internal expect fun currentPostEditorYear(): Int

internal expect fun currentPostEditorMonth(): Int

internal expect fun currentPostEditorDay(): Int

// The option grid's palette is the app's own cyan and navy.
internal val listingPrototypeCyan = XccxCyanStrong
internal val listingPrototypeCyanSoft = XccxCyanSoft
internal val listingPrototypeInk = XccxInk
internal val listingPrototypeLine = XccxLine
internal val listingPrototypeNavy = XccxNavy

/**
 * Draws each colour as a 10dp circle, 2dp apart, in list order; an empty list draws an empty row.
 */
@Composable
internal fun ListingColorSwatch(colors: List<Color>) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        colors.forEach { Box(Modifier.size(10.dp).clip(CircleShape).background(it)) }
    }
}

/**
 * Pairs of stored postType code and chip label. The codes want_to_buy and personal_sale must match
 * the when in PostEditorScreen to get their extra fields; normal adds none.
 */
private val postEditorTypes = listOf("normal" to "车友分享", "want_to_buy" to "求购", "personal_sale" to "个人卖车")

// Codes as the listing side names energy types.
private val postEditorEnergyOptions = listOf(
    PostEditorSelectOption("gasoline", "汽油"),
    PostEditorSelectOption("electric", "纯电"),
    PostEditorSelectOption("plug_in_hybrid", "插电混动"),
    PostEditorSelectOption("hybrid", "油电混动"),
    PostEditorSelectOption("range_extended", "增程"),
    PostEditorSelectOption("diesel", "柴油"),
)

// The last eight years, newest first.
private fun postEditorYearOptions(): List<PostEditorSelectOption> =
    (currentPostEditorYear() downTo currentPostEditorYear() - 7).map { PostEditorSelectOption(it.toString(), "${it}年") }

/**
 * Writes a new post (PostCreate) or edits one (PostEdit): a normal post, a want-to-buy post with
 * model, budget, years and energy, or a personal sale with the car's facts; up to 10 images.
 */
@Composable
fun PostEditorScreen(editing: Boolean, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val editor = state.postEditor
    // Every edit goes through here as a complete PostEditorState, built by copy() from editor with
    // one field changed; the screen shows the change only once the state holder puts it back into
    // AppUiState.
    val update: (PostEditorState) -> Unit = { dispatch(AppIntent.UpdatePostEditor(it)) }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar(if (editing) "编辑帖子" else "发布帖子", { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        // weight(1f) gives the list all the height left by the top bar and the button row, so the
        // buttons stay pinned at the bottom while the form scrolls.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching type changes only postType; copy() keeps the fields of the other
                    // types, so values typed for a sale stay in the state after switching to
                    // want-to-buy.
                    postEditorTypes.forEach { (type, label) ->
                        FilterChip(selected = editor.postType == type, onClick = { update(editor.copy(postType = type)) }, label = { Text(label) })
                    }
                }
            }
            item { PostEditorField("标题", editor.title) { update(editor.copy(title = it)) } }
            item { PostEditorField("正文", editor.content, minLines = 4) { update(editor.copy(content = it)) } }
            // The when has no else branch, so normal and any other type get only title, content
            // and images.
            when (editor.postType) {
                "want_to_buy" -> wantToBuyFields(editor, update)
                "personal_sale" -> personalSaleFields(editor, update)
            }
            item { PostEditorImages(editor, update, dispatch, imageLoader) }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { dispatch(AppIntent.SavePostDraft) }, modifier = Modifier.weight(1f)) { Text("存草稿") }
            Button(onClick = { dispatch(AppIntent.SubmitPostEditor) }, modifier = Modifier.weight(1f)) { Text(if (editing) "提交修改" else "发布") }
        }
    }
    // The dialog is drawn after the Column so it overlays the form; it shows only while the flag
    // is set, and both an outside tap and the continue button send the same dismiss intent.
    if (state.showDiscardPostEditorDialog) {
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissDiscardPostEditor) },
            title = { Text("放弃编辑？") },
            text = { Text("内容尚未保存，离开后本次修改将丢失") },
            confirmButton = { TextButton(onClick = { dispatch(AppIntent.ConfirmDiscardPostEditor) }) { Text("放弃") } },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissDiscardPostEditor) }) { Text("继续编辑") } },
        )
    }
}

@Composable
internal fun PostEditorField(label: String, value: String, minLines: Int = 1, number: Boolean = false, onChange: (String) -> Unit) {
    // A minLines above 1 gives a field that grows, while 1 makes it single-line. The number flag
    // only swaps in a decimal keyboard; the text reaches onChange unfiltered, so other characters
    // can still arrive.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
        singleLine = minLines == 1,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

/**
 * Adds a title item and then one lazy item per row of options. chunked(perRow) splits the list:
 * eight years at 4 per row give two rows, six energy types at 3 per row give two. The single
 * selected value is wrapped in a list for ListingOptionRowContent, whose result is invoked with
 * the item scope and row index.
 */
private fun LazyListScope.optionGrid(title: String, options: List<PostEditorSelectOption>, selected: String, perRow: Int, onSelect: (String) -> Unit) {
    item { Text(title, color = XccxMuted, style = MaterialTheme.typography.labelLarge) }
    val rows = options.chunked(perRow)
    // Choosing the chosen option again clears it.
    val row = ListingOptionRowContent(rows, listOf(selected)) { onSelect(if (it.value == selected) "" else it.value) }
    items(rows.size) { index -> row.invoke(this, index) }
}

/**
 * Budget and mileage are kept as free text in the state, and the two budget fields share their row
 * equally. The start and end year grids read the same option list and are set independently.
 */
private fun LazyListScope.wantToBuyFields(editor: PostEditorState, update: (PostEditorState) -> Unit) {
    item { PostEditorField("意向车型", editor.wantedVehicleModel) { update(editor.copy(wantedVehicleModel = it)) } }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { PostEditorField("最低预算(万)", editor.budgetMinWan, number = true) { update(editor.copy(budgetMinWan = it)) } }
            Box(Modifier.weight(1f)) { PostEditorField("最高预算(万)", editor.budgetMaxWan, number = true) { update(editor.copy(budgetMaxWan = it)) } }
        }
    }
    item { PostEditorField("里程上限(万公里)", editor.wantedMileageLimit, number = true) { update(editor.copy(wantedMileageLimit = it)) } }
    optionGrid("最早上牌年份", postEditorYearOptions(), editor.wantedYearStart, 4) { update(editor.copy(wantedYearStart = it)) }
    optionGrid("最晚上牌年份", postEditorYearOptions(), editor.wantedYearEnd, 4) { update(editor.copy(wantedYearEnd = it)) }
    optionGrid("能源类型", postEditorEnergyOptions, editor.wantedEnergyType, 3) { update(editor.copy(wantedEnergyType = it)) }
}

/**
 * Model, registration year, mileage and asking price, in that order; mileage and price use the
 * decimal keyboard.
 */
private fun LazyListScope.personalSaleFields(editor: PostEditorState, update: (PostEditorState) -> Unit) {
    item { PostEditorField("车型", editor.personalVehicleModel) { update(editor.copy(personalVehicleModel = it)) } }
    optionGrid("上牌年份", postEditorYearOptions(), editor.personalRegistrationYear, 4) { update(editor.copy(personalRegistrationYear = it)) }
    item { PostEditorField("行驶里程(万公里)", editor.personalMileage, number = true) { update(editor.copy(personalMileage = it)) } }
    item { PostEditorField("期望售价(万)", editor.personalExpectedPrice, number = true) { update(editor.copy(personalExpectedPrice = it)) } }
}

@Composable
private fun PostEditorImages(editor: PostEditorState, update: (PostEditorState) -> Unit, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header shows how many images are attached out of maximumPostImageCount.
        Text("图片（${editor.images.size}/$maximumPostImageCount）", color = XccxMuted, style = MaterialTheme.typography.labelLarge)
        // Thumbnails wrap four to a row; a partial last row, such as the fifth to seventh images,
        // just has fewer boxes.
        editor.images.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { image ->
                    Box(Modifier.size(72.dp).clip(RoundedCornerShape(6.dp)).background(XccxLine)) {
                        // The preview always comes from localPreviewUrl, uploaded or not.
                        XccxNetworkImage(image.localPreviewUrl, imageLoader, Modifier.fillMaxSize(), ContentScale.Crop)
                        // An image with uploadedUrl shows no overlay; without one, a null
                        // uploadProgress means failed and a number means in progress, so progress
                        // 40 reads 上传中40%.
                        val status = when {
                            image.uploadedUrl != null -> null
                            image.uploadProgress == null -> "上传失败"
                            else -> "上传中${image.uploadProgress}%"
                        }
                        status?.let { Text(it, color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.5f))) }
                        // List minus removes the first element equal to image, and the removal is
                        // sent as a full editor update like any field edit.
                        IconButton(onClick = { update(editor.copy(images = editor.images - image)) }, modifier = Modifier.size(24.dp).align(Alignment.TopEnd)) {
                            Icon(Icons.Rounded.Close, contentDescription = "移除图片", tint = Color.White)
                        }
                    }
                }
            }
        }
        // The add buttons disappear once the count reaches maximumPostImageCount and come back
        // after a removal.
        if (editor.images.size < maximumPostImageCount) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { dispatch(AppIntent.SelectPostImageFromPhotoLibrary) }) { Text("从相册选择") }
                OutlinedButton(onClick = { dispatch(AppIntent.SelectPostImageCamera) }) { Text("拍照") }
            }
        }
    }
}
