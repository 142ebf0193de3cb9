package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.app.MANUAL_LISTING_COST_PURPOSES
import com.syteno.xinchengchexuan.app.formatCostAmountYuan
import com.syteno.xinchengchexuan.app.formatListingPriceWan
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxLine
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxRed
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun MerchantListingDetail.infoItems(): List<MerchantVehicleInfoItem> =
    listOf(
        MerchantVehicleInfoItem("品牌车系", listOfNotNull(brandName, seriesName).joinToString(" ").ifBlank { null }),
        MerchantVehicleInfoItem("车型", modelName),
        MerchantVehicleInfoItem("首次上牌", firstRegistrationMonth),
        MerchantVehicleInfoItem("表显里程", mileageKm?.let { BigDecimal(it).movePointLeft(4).stripTrailingZeros().toPlainString() + "万公里" }),
        MerchantVehicleInfoItem("过户次数", transferCount?.let { "${it}次" }),
        MerchantVehicleInfoItem("排量", displacement),
        MerchantVehicleInfoItem("排放标准", emissionStandard),
        MerchantVehicleInfoItem("新车指导价", newCarPrice),
        MerchantVehicleInfoItem("第三方检测", if (inspected) "已检测" else "未检测"),
    ) + vehicleAttributes.map { attribute ->
        MerchantVehicleInfoItem(
            attribute.groupName,
            attribute.values.map(MerchantListingAttributeNameFunction).filter(MerchantListingNotBlankPredicate).joinToString("、").ifEmpty { null },
        )
    }

@Composable
private fun ManageListingsSection(title: String, action: String? = null, onAction: () -> Unit = {}, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(XccxSurface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = XccxInk, style = MaterialTheme.typography.titleSmall)
            action?.let { Text(it, Modifier.clickable(onClick = onAction), color = XccxOrange, style = MaterialTheme.typography.bodySmall) }
        }
        content()
    }
}

@Composable
private fun ManageListingsInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(0.4f), color = XccxMuted, style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(0.6f), color = XccxInk, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The owner's view of one listing: photos, facts, a parameters summary, costs and the review
 * conclusion; an on-sale listing also offers the price, share and delist actions.
 */
@Composable
fun MerchantListingDetailScreen(listingId: String, state: AppUiState, dispatch: (AppIntent) -> Unit, imageCacheDirectoryPath: String?) {
    LaunchedEffect(listingId) { dispatch(AppIntent.EnsureMerchantListingDetail(listingId)) }
    val imageLoader = rememberManageListingsImageLoader(imageCacheDirectoryPath)
    var previewIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ManageListingsTopBar("车源详情", dispatch)
        val loaded = (state.merchantListingDetail as? LoadState.Content)?.value?.takeIf { it.listingId == listingId }
        ManageListingsLoad(
            if (loaded != null) LoadState.Content(loaded) else state.merchantListingDetail,
            onRetry = { dispatch(AppIntent.EnsureMerchantListingDetail(listingId)) },
            emptyTitle = "车源不存在",
            emptyMessage = "",
        ) { detail ->
            // The actions need the list's summary of this listing, as the dialogs do.
            val summary = (state.merchantListings as? LoadState.Content)?.value?.firstOrNull { it.listingId == detail.listingId }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (detail.imageUrls.isNotEmpty()) {
                    item {
                        LazyRow(Modifier.fillMaxWidth().background(XccxSurface).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(detail.imageUrls.size) { index ->
                                XccxNetworkImage(
                                    detail.imageUrls[index],
                                    imageLoader,
                                    Modifier.size(160.dp, 120.dp).clip(RoundedCornerShape(8.dp)).background(XccxLine).clickable { previewIndex = index },
                                    ContentScale.Crop,
                                )
                            }
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth().background(XccxSurface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(detail.title, color = XccxInk, style = MaterialTheme.typography.titleMedium)
                        Text("${formatListingPriceWan(detail.priceCent)}万", color = XccxOrange, style = MaterialTheme.typography.titleLarge)
                        if (summary != null && summary.status == "on_sale") {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                TextButton(onClick = { dispatch(AppIntent.RequestMerchantListingPrice(summary)) }) { Text("改价") }
                                TextButton(onClick = { dispatch(AppIntent.RequestMerchantListingShare(summary)) }) { Text("分享") }
                                TextButton(onClick = { dispatch(AppIntent.RequestMerchantListingDelist(summary)) }) { Text("下架") }
                            }
                        }
                    }
                }
                detail.reviewConclusion?.takeIf(String::isNotBlank)?.let { conclusion ->
                    item {
                        Column(Modifier.fillMaxWidth().background(XccxOrangeSoft).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(if (detail.reviewStatus == "rejected") "审核未通过" else "审核结论", color = XccxRed, style = MaterialTheme.typography.titleSmall)
                            Text(conclusion, color = XccxInk, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                item {
                    ManageListingsSection("车辆信息") {
                        detail.infoItems().forEach { item -> item.rawValue?.let { ManageListingsInfoRow(item.label, it) } }
                    }
                }
                if (detail.hasVehicleParameters) {
                    item {
                        ManageListingsSection("车辆参数", "查看全部", { dispatch(AppIntent.Navigate(AppRoute.MerchantVehicleParameters(detail.listingId))) }) {
                            val parameters = (state.merchantVehicleParameters as? LoadState.Content)?.value
                            // The summary is the first group; the parameters screen shows every group.
                            val firstGroup = parameters?.groups?.values?.firstOrNull() as? JsonObject
                            firstGroup?.forEach { (name, value) -> ManageListingsInfoRow(name, (value as? JsonPrimitive)?.content.orEmpty()) }
                        }
                    }
                }
                item {
                    ManageListingsSection("成本", "成本记录", { dispatch(AppIntent.Navigate(AppRoute.MerchantListingCosts(detail.listingId, detail.title))) }) {
                        ManageListingsInfoRow("收车成本", detail.acquisitionCostCent?.let { "${formatCostAmountYuan(it)}元" } ?: "未填写")
                    }
                }
                listOfNotNull(detail.conditionDescription?.let { "车况描述" to it }, detail.configurationHighlights?.let { "配置亮点" to it }).forEach { (title, text) ->
                    item { ManageListingsSection(title) { Text(text, color = XccxInk, style = MaterialTheme.typography.bodyMedium) } }
                }
            }
            previewIndex?.let { start -> MerchantListingImagePreview(detail.imageUrls, start, imageLoader) { previewIndex = null } }
        }
    }
    MerchantListingDialogs(state, dispatch)
}

@Composable
private fun MerchantListingImagePreview(imageUrls: List<String>, startIndex: Int, imageLoader: coil3.ImageLoader, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val pagerState = rememberPagerState(initialPage = startIndex) { imageUrls.size }
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose)) {
            HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
                val scale = remember { mutableFloatStateOf(1f) }
                val offset = remember { mutableStateOf(Offset.Zero) }
                val currentScale = remember { derivedStateOf { scale.floatValue } }
                XccxNetworkImage(
                    imageUrls[page],
                    imageLoader,
                    Modifier.fillMaxSize()
                        .pointerInput(page) { awaitEachGesture { handleImagePreviewGestures(page, pagerState.currentPage, scale, offset, currentScale) } }
                        .graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                )
            }
            Text("${pagerState.currentPage + 1}/${imageUrls.size}", Modifier.align(Alignment.BottomCenter).padding(24.dp), color = Color.White)
        }
    }
}

@Composable
fun MerchantVehicleParametersScreen(listingId: String, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    LaunchedEffect(listingId) { dispatch(AppIntent.EnsureMerchantListingDetail(listingId)) }
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ManageListingsTopBar("车辆参数", dispatch)
        ManageListingsLoad(state.merchantVehicleParameters, { dispatch(AppIntent.EnsureMerchantListingDetail(listingId)) }, "暂无参数", "") { parameters ->
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!parameters.hasParameters) item { Text("该车型暂无参数配置", Modifier.padding(24.dp), color = XccxMuted) }
                parameters.groups.forEach { (group, values) ->
                    item {
                        ManageListingsSection(group) {
                            (values as? JsonObject)?.forEach { (name, value) -> ManageListingsInfoRow(name, (value as? JsonPrimitive)?.content.orEmpty()) }
                        }
                    }
                }
                item { Text(parameters.disclaimer, Modifier.padding(14.dp), color = XccxMuted, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Costs the merchant entered (检测, 维修 ...) can be edited and deleted while the car is in stock;
 * others, such as the acquisition cost, only show.
 */
@Composable
internal fun MerchantListingCostRow(record: MerchantListingCostRecord, readOnly: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(XccxSurface).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.expensePurpose, color = XccxInk, style = MaterialTheme.typography.bodyLarge)
            Text(record.occurredAt.take(10), color = XccxMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text("${formatCostAmountYuan(record.amountCent)}元", color = XccxInk, style = MaterialTheme.typography.titleSmall)
        if (!readOnly && record.expensePurpose in MANUAL_LISTING_COST_PURPOSES) {
            TextButton(onClick = onEdit, content = ComposableSingletonsMainScreens.editOutlinedSmall)
            TextButton(onClick = onDelete, content = ComposableSingletonsMainScreens.deleteContent)
        }
    }
}

@Composable
fun MerchantListingCostsScreen(route: AppRoute.MerchantListingCosts, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ManageListingsTopBar("成本记录", dispatch)
        Text(route.listingTitle, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = XccxMuted, style = MaterialTheme.typography.bodyMedium)
        ManageListingsLoad(state.merchantListingCosts, { dispatch(AppIntent.Navigate(route)) }, "暂无成本记录", "") { costs ->
            val records = costs.records
            Column(Modifier.fillMaxWidth().background(XccxSurface).padding(14.dp)) {
                Text("总成本", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                Text("${formatCostAmountYuan(records.sumOf { it.amountCent })}元", color = XccxOrange, style = MaterialTheme.typography.titleLarge)
            }
            if (costs.canModify) {
                TextButton(onClick = { dispatch(AppIntent.CreateMerchantListingCost) }, Modifier.fillMaxWidth().height(52.dp)) { Text("新增成本", color = XccxOrange) }
            } else {
                Text("车源已成交或报废，成本不能再修改", Modifier.padding(14.dp), color = XccxMuted, style = MaterialTheme.typography.bodySmall)
            }
            val costItem = MerchantListingCostItem(records, costs.canModify, dispatch)
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                items(
                    records.size,
                    key = MerchantListingCostsKeyedItems(MerchantListingCostIdProperty, records),
                    contentType = MerchantListingCostsContentTypeItems(MerchantListingCostsNullKey, records),
                ) { index -> costItem(this, index) }
            }
        }
    }
    if (state.isMerchantListingCostEditorVisible) {
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissMerchantListingCostEditor) },
            title = { Text(if (state.merchantListingCostEditingId == null) "新增成本" else "修改成本") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("费用用途", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MANUAL_LISTING_COST_PURPOSES.forEach { purpose ->
                            FilterChip(
                                selected = state.merchantListingCostPurpose == purpose,
                                onClick = { dispatch(AppIntent.UpdateMerchantListingCostPurpose(purpose)) },
                                label = { Text(purpose) },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = state.merchantListingCostAmountYuan,
                        onValueChange = { dispatch(AppIntent.UpdateMerchantListingCostAmount(it)) },
                        label = { Text("金额（元）") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { dispatch(AppIntent.SaveMerchantListingCost) }, enabled = !state.isSubmittingMerchantListingCost) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissMerchantListingCostEditor) }) { Text("取消") } },
        )
    }
    state.pendingDeleteMerchantListingCost?.let { record ->
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissDeleteMerchantListingCost) },
            title = { Text("删除成本记录") },
            text = { Text("确定删除「${record.expensePurpose} ${formatCostAmountYuan(record.amountCent)}元」吗？") },
            confirmButton = {
                TextButton(
                    onClick = { dispatch(AppIntent.ConfirmDeleteMerchantListingCost) },
                    enabled = !state.isDeletingMerchantListingCost,
                    content = ComposableSingletonsMainScreens.confirmDeleteContent,
                )
            },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissDeleteMerchantListingCost) }) { Text("取消") } },
        )
    }
}
