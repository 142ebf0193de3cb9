/*
 * Builds the merchant tool screens: business figures, cost figures, a VIN query form, and its list
 * of similar vehicles. Each screen reads AppUiState and reports choices back as AppIntents;
 * nothing here fetches data itself. The two figure screens share RangeTabs for picking a period.
 * Each one asks again for its current range on every visit, then turns the resulting LoadState
 * into list items through loadStateItems. The results screen pages by adding a loading item, and
 * composing that item asks for the next page. Small private composables give all four screens the
 * same page frame, cards, tabs, label rows and ratio bars.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.PostAdd
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import java.math.BigDecimal
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.app.contentOrEmpty
import com.syteno.xinchengchexuan.app.formatCostAmountYuan
import com.syteno.xinchengchexuan.app.formatListingPriceWan
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxCyan
import com.syteno.xinchengchexuan.design.XccxCyanSoft
import com.syteno.xinchengchexuan.design.XccxCyanStrong
import com.syteno.xinchengchexuan.design.XccxGreen
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxNavy
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxRed
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.generated.resources.Res
import com.syteno.xinchengchexuan.generated.resources.stamp_membership_expired
import com.syteno.xinchengchexuan.generated.resources.stamp_off_sale
import com.syteno.xinchengchexuan.generated.resources.stamp_scrapped
import com.syteno.xinchengchexuan.generated.resources.stamp_sold
import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.SimilarListing
import org.jetbrains.compose.resources.painterResource

// The repository's range codes and how the tabs name them.
private val merchantStatsRanges = listOf("today" to "今日", "week" to "近7天", "month" to "近30天")

@Composable
fun BusinessDataScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Deals are entered elsewhere (下架), so each visit loads the range again; the kept data stays shown
    // meanwhile, so the saved scroll position finds its items.
    LaunchedEffect(Unit) {
        // An empty kept date becomes null, so a preset range is sent with no dates and a custom
        // one with both.
        dispatch(AppIntent.SelectMerchantStatsRange(
            state.merchantStatsRange, state.merchantStatsCustomStartDate.ifEmpty { null }, state.merchantStatsCustomEndDate.ifEmpty { null },
        ))
    }
    // rememberLazyListState uses the kept index and offset only when the list state is first
    // created, so they set where the list opens, not where it is later.
    val listState = rememberLazyListState(state.businessDataScrollIndex, state.businessDataScrollOffset)
    // Whatever BusinessDataScreenDisposable returns is disposed when the screen leaves composition
    // or listState changes.
    DisposableEffect(listState) { BusinessDataScreenDisposable(dispatch, listState) }
    MerchantToolPage("经营数据", dispatch) {
        LazyColumn(state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // Any tab or confirmed custom range goes straight out as a new stats request.
                RangeTabs(state.merchantStatsRange, state.merchantStatsCustomStartDate, state.merchantStatsCustomEndDate) { range, start, end ->
                    dispatch(AppIntent.SelectMerchantStatsRange(range, start, end))
                }
            }
            // Content adds four items; every other state adds one.
            loadStateItems(state.merchantStats) { stats ->
                item { Text("${stats.startDate} 至 ${stats.endDate}", color = XccxMuted, style = MaterialTheme.typography.bodySmall) }
                item {
                    // MetricGrid puts two metrics per row, so these eight make four rows.
                    MetricGrid(listOf(
                        BusinessMetric("在售车源", stats.activeListingCount, Icons.Rounded.DirectionsCar, XccxOrangeSoft, XccxOrange),
                        BusinessMetric("车源浏览", stats.periodListingDetailCount, Icons.Rounded.Visibility, XccxCyanSoft, XccxCyanStrong),
                        BusinessMetric("累计浏览", stats.listingDetailCount, Icons.Rounded.Insights, XccxCyanSoft, XccxCyanStrong),
                        BusinessMetric("车源收藏", stats.listingFavoriteCount, Icons.Rounded.Favorite, XccxOrangeSoft, XccxRed),
                        BusinessMetric("分享次数", stats.shareActionCount, Icons.Rounded.Share, XccxCyanSoft, XccxNavy),
                        BusinessMetric("发布帖子", stats.postPublishCount, Icons.Rounded.PostAdd, XccxOrangeSoft, XccxOrange),
                        BusinessMetric("帖子互动", stats.postInteractionCount, Icons.Rounded.Forum, XccxCyanSoft, XccxCyanStrong),
                        BusinessMetric("线下成交", stats.offlineSoldCount, Icons.Rounded.Handshake, XccxOrangeSoft, XccxGreen),
                    ))
                }
                item {
                    ToolCard {
                        // Amounts arrive in cents and are shown in units of ten thousand through
                        // formatListingPriceWan.
                        ToolLabelValue("成交金额", "${formatListingPriceWan(stats.offlineDealAmountCent)}万")
                        ToolLabelValue("收车成本", "${formatListingPriceWan(stats.acquisitionCostTotalCent)}万")
                    }
                }
                item {
                    // Each bar's length is that channel's share of the three counts added
                    // together.
                    ChannelBars(listOf(
                        BusinessChannel("在线咨询", stats.imContactCount, XccxOrange),
                        BusinessChannel("电话咨询", stats.phoneContactClickCount, XccxCyanStrong),
                        BusinessChannel("微信咨询", stats.wechatContactClickCount, XccxGreen),
                    ))
                }
            }
            // The section title is outside loadStateItems, so it shows even while the ranking is
            // loading or has failed.
            item { ToolSectionTitle("车源排行 TOP5") }
            // Each row is keyed by listing id and opens that listing's merchant detail screen when
            // tapped.
            loadStateItems(state.merchantListingStats) { data ->
                items(data.items, key = { it.listingId }) { listing ->
                    ToolCard(Modifier.clickable { dispatch(AppIntent.Navigate(AppRoute.MerchantListingDetail(listing.listingId))) }) {
                        Text(listing.title, color = XccxInk, fontWeight = FontWeight.Bold, maxLines = 2)
                        Text(
                            "浏览 ${listing.detailPv} · 收藏 ${listing.favoriteCount} · 电话 ${listing.phoneContactClickCount} · " +
                                "微信 ${listing.wechatContactClickCount} · 咨询 ${listing.imContactCount}",
                            color = XccxMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun CostStatisticsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Costs are entered elsewhere (a listing's cost records), so each visit loads the figures again.
    LaunchedEffect(Unit) {
        // Same empty-to-null rule as the business screen; this screen keeps no scroll position, so
        // it always opens at the top.
        dispatch(AppIntent.SelectMerchantCostStatsRange(
            state.merchantCostStatsRange, state.merchantCostStatsCustomStartDate.ifEmpty { null }, state.merchantCostStatsCustomEndDate.ifEmpty { null },
        ))
    }
    MerchantToolPage("成本统计", dispatch) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                RangeTabs(state.merchantCostStatsRange, state.merchantCostStatsCustomStartDate, state.merchantCostStatsCustomEndDate) { range, start, end ->
                    dispatch(AppIntent.SelectMerchantCostStatsRange(range, start, end))
                }
            }
            // Content gives a summary card, a composition card, a section title and one row per
            // vehicle.
            loadStateItems(state.merchantCostStatistics) { stats ->
                item {
                    ToolCard {
                        Text("${stats.startDate} 至 ${stats.endDate} 收车", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                        ToolLabelValue("总成本", yuan(stats.totalCostCent))
                        ToolLabelValue("收车成本", yuan(stats.acquisitionCostCent))
                        ToolLabelValue("后续成本", yuan(stats.subsequentCostCent))
                        // The label carries the count and the value carries the money, so both fit
                        // one label/value row.
                        ToolLabelValue("在售 ${stats.onSale.listingCount} 台", "成本 ${yuan(stats.onSale.costCent)}")
                        ToolLabelValue("已售 ${stats.sold.listingCount} 台", "收款 ${yuan(stats.sold.incomeCent)} · 利润 ${yuan(stats.sold.profitCent)}")
                    }
                }
                item {
                    val colors = listOf(XccxOrange, XccxCyanStrong, XccxGreen, XccxNavy, XccxCyan, XccxRed)
                    // Each part's share is its amount over the total, floored at 1 cent; 30000 of
                    // 120000 gives 0.25, and a zero total divides by 1 instead of 0. Colors repeat
                    // from the start after six parts.
                    val compositions = stats.composition.mapIndexed { index, part ->
                        CostCompositionPreview(part.expensePurpose, yuan(part.amountCent), part.amountCent.toFloat() / stats.totalCostCent.coerceAtLeast(1), colors[index % colors.size])
                    }
                    ToolCard {
                        ToolSectionTitle("成本构成")
                        compositions.forEach { ToolRatioBar(it.label, it.amount, it.ratio, it.color) }
                    }
                }
                item { ToolSectionTitle("单车利润") }
                // The vehicle's status string picks both its label and any stamp shown on the row.
                items(stats.vehicles, key = { it.listingId }) { vehicle ->
                    val display = costVehicleStatusDisplay(vehicle.status)
                    // A profit of exactly 0 counts as a gain and is shown in green; only a
                    // negative one turns red.
                    CostVehicleRow(CostVehiclePreview(
                        vehicle.listingId, vehicle.title, vehicle.coverImageUrl, display.label, display.stamp,
                        yuan(vehicle.costCent), yuan(vehicle.profitCent), if (vehicle.profitCent >= 0) XccxGreen else XccxRed,
                    ))
                }
            }
        }
    }
}

@Composable
fun AcquisitionScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val editor = state.acquisitionEditor
    MerchantToolPage("收车工具", dispatch) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("输入车架号（VIN），查看同款车型的成交价和在售价", color = XccxMuted)
            // Each keystroke sends a copy of the editor with the new VIN, and the field shows the
            // state's VIN, so typing only appears once the state is updated.
            OutlinedTextField(
                value = editor.vin,
                onValueChange = { dispatch(AppIntent.UpdateAcquisitionEditor(editor.copy(vin = it))) },
                label = { Text("车架号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while a query runs, so a second tap cannot send the same query twice.
            Button(onClick = { dispatch(AppIntent.SubmitAcquisition) }, enabled = !editor.isQuerying, modifier = Modifier.fillMaxWidth()) {
                Text(if (editor.isQuerying) "查询中…" else "查询")
            }
        }
    }
}

@Composable
fun AcquisitionResultsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val editor = state.acquisitionEditor
    MerchantToolPage("收车参考价", dispatch) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The identified vehicle's card shows only when a vehicle result exists; the similar
            // list below loads independently.
            editor.vehicleResult?.let { vehicle ->
                item {
                    ToolCard {
                        Text("${vehicle.brandName} ${vehicle.seriesName} ${vehicle.modelName}", color = XccxInk, fontWeight = FontWeight.Bold)
                        Text("VIN ${vehicle.vin}", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Both tabs always show their counts; tapping one asks for that status rather than
            // filtering locally.
            loadStateItems(editor.similarResults) { result ->
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ToolTab("已成交 ${result.soldCount}", result.status == "sold") { dispatch(AppIntent.SelectAcquisitionStatus("sold")) }
                        ToolTab("在售 ${result.onSaleCount}", result.status == "on_sale") { dispatch(AppIntent.SelectAcquisitionStatus("on_sale")) }
                    }
                }
                // Any status other than "sold" shows the on-sale list.
                val shown = if (result.status == "sold") result.sold else result.onSale
                if (shown.isEmpty()) item { XccxEmptyState("暂无同款车源", "换个状态看看", Icons.Rounded.DirectionsCar) }
                // Labelled by the status of the rows shown, not the one just asked for.
                acquisitionResultItems(shown, result.status, state.regions.contentOrEmpty(), imageLoader)
                // The trailing loading item asks for more only when it is composed, meaning
                // scrolled into view, and keying on nextCursor asks again after each new page even
                // if the item never left the screen.
                if (result.hasMore) {
                    item {
                        LaunchedEffect(result.nextCursor) { dispatch(AppIntent.LoadMoreAcquisitionResults) }
                        XccxLoadingState()
                    }
                }
            }
        }
    }
}

/**
 * One similar vehicle: a sold one shows its deal price and date, an on-sale one its asking price.
 */
@Composable
fun AcquisitionVehicleCard(item: SimilarListing, status: String, regions: List<Region>, imageLoader: ImageLoader) {
    // Every status other than "sold" is shown with on-sale wording.
    val sold = status == "sold"
    ToolCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no image URL the row has no thumbnail and the text starts at the left edge.
            item.imageUrl?.let { XccxNetworkImage(it, imageLoader, Modifier.size(72.dp)) }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, color = XccxInk, fontWeight = FontWeight.Bold, maxLines = 2)
                Text(
                    listOfNotNull(
                        item.firstRegistrationMonth?.let { "${it}上牌" },
                        item.mileageKm?.let { "${BigDecimal(it).movePointLeft(4).stripTrailingZeros().toPlainString()}万公里" },
                        regions.firstOrNull { it.code == item.cityCode }?.name,
                    ).joinToString(" · "),
                    color = XccxMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("${if (sold) "成交价" else "在售价"} ${formatListingPriceWan(item.amountCent)}万", color = XccxOrange, fontWeight = FontWeight.Bold)
                // Keeps the first ten characters, which is the yyyy-MM-dd part when occurredAt
                // begins with a date in that form.
                Text("${if (sold) "成交于" else "发布于"} ${item.occurredAt.take(10)}", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * An unknown status shows its raw code with no stamp, and on-sale vehicles get no stamp either.
 */
internal fun costVehicleStatusDisplay(status: String): CostVehicleStatusDisplay =
    when (status) {
        "on_sale" -> CostVehicleStatusDisplay("在售", null)
        "sold" -> CostVehicleStatusDisplay("已售", ListingStatusStamp.Sold)
        "off_sale" -> CostVehicleStatusDisplay("已下架", ListingStatusStamp.OffSale)
        "scrapped" -> CostVehicleStatusDisplay("已报废", ListingStatusStamp.Scrapped)
        "membership_expired" -> CostVehicleStatusDisplay("会员过期", ListingStatusStamp.MembershipExpired)
        else -> CostVehicleStatusDisplay(status, null)
    }

@Composable
private fun CostVehicleRow(vehicle: CostVehiclePreview) {
    ToolCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(vehicle.title, color = XccxInk, fontWeight = FontWeight.Bold, maxLines = 2)
                Text("${vehicle.status} · 总成本 ${vehicle.totalCost}", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                Text("利润 ${vehicle.profit}", color = vehicle.profitColor, fontWeight = FontWeight.Bold)
            }
            vehicle.statusStamp?.let { stamp ->
                val art = when (stamp) {
                    ListingStatusStamp.MembershipExpired -> Res.drawable.stamp_membership_expired
                    ListingStatusStamp.OffSale -> Res.drawable.stamp_off_sale
                    ListingStatusStamp.Sold -> Res.drawable.stamp_sold
                    ListingStatusStamp.Scrapped -> Res.drawable.stamp_scrapped
                }
                // The status label doubles as the stamp's accessibility description.
                Image(painterResource(art), contentDescription = vehicle.status, modifier = Modifier.size(56.dp))
            }
        }
    }
}

/**
 * Formats a cent amount with formatCostAmountYuan and appends the yuan sign.
 */
private fun yuan(cent: Long) = "${formatCostAmountYuan(cent)}元"

/**
 * Loading, error and empty answers take one item; content adds its own items.
 */
private fun <T> LazyListScope.loadStateItems(state: LoadState<T>, content: LazyListScope.(T) -> Unit) {
    // Idle and Loading both show the spinner; only Content hands the value to the caller's item
    // builder.
    when (state) {
        is LoadState.Content -> content(state.value)
        is LoadState.Error -> item { XccxEmptyState("加载失败", state.message, Icons.Rounded.Insights) }
        LoadState.Empty -> item { XccxEmptyState("暂无数据", "换个时间范围看看", Icons.Rounded.Insights) }
        LoadState.Idle, LoadState.Loading -> item { XccxLoadingState() }
    }
}

@Composable
private fun MerchantToolPage(title: String, dispatch: (AppIntent) -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar(title, { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        content()
    }
}

// 自定义 asks for both dates (yyyy-MM-dd) and loads that range once they are confirmed.
@Composable
private fun RangeTabs(selected: String, startDate: String, endDate: String, onSelect: (String, String?, String?) -> Unit) {
    // remember has no keys, so these values are set once from the parameters; later changes to
    // selected or the dates do not reset what the user is editing.
    var custom by remember { mutableStateOf(selected == "custom") }
    var start by remember { mutableStateOf(startDate) }
    var end by remember { mutableStateOf(endDate) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A preset is highlighted only when the custom fields are closed; choosing one closes
            // them and sends no dates.
            merchantStatsRanges.forEach { (code, label) -> ToolTab(label, code == selected && !custom) { custom = false; onSelect(code, null, null) } }
            // Opening the custom fields loads nothing; a request goes out only from the confirm
            // button.
            ToolTab("自定义", custom) { custom = true }
        }
        if (custom) {
            OutlinedTextField(start, { start = it }, Modifier.fillMaxWidth(), label = { Text("开始日期") }, placeholder = { Text("yyyy-MM-dd") }, singleLine = true)
            OutlinedTextField(end, { end = it }, Modifier.fillMaxWidth(), label = { Text("结束日期") }, placeholder = { Text("yyyy-MM-dd") }, singleLine = true)
            // Dates are trimmed but not checked against yyyy-MM-dd here, and a blank field is sent
            // as an empty string.
            Button(onClick = { onSelect("custom", start.trim(), end.trim()) }, Modifier.fillMaxWidth()) { Text("确定") }
        }
    }
}

@Composable
private fun ToolTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The background is drawn before padding, so the whole pill is colored, and the click target
    // includes the padding.
    Text(
        label,
        modifier = Modifier
            .background(if (selected) XccxOrange else XccxSurface, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) Color.White else XccxInk,
    )
}

@Composable
private fun ToolCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so a clickable passed in covers the whole card, padding
    // included.
    Column(
        modifier.fillMaxWidth().background(XccxSurface, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
private fun ToolSectionTitle(text: String) = Text(text, color = XccxInk, fontWeight = FontWeight.Bold)

@Composable
private fun ToolLabelValue(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = XccxMuted)
        Text(value, color = XccxInk, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MetricGrid(metrics: List<BusinessMetric>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Metrics go two per row; with an odd count, the last row has one metric whose weight
        // fills the whole width.
        metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { metric ->
                    Row(
                        Modifier.weight(1f).background(XccxSurface, RoundedCornerShape(12.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(32.dp).background(metric.iconBackground, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                            Icon(metric.icon, contentDescription = null, tint = metric.iconTint, modifier = Modifier.size(18.dp))
                        }
                        Column(Modifier.padding(start = 8.dp)) {
                            Text("${metric.value}", color = XccxInk, fontWeight = FontWeight.Bold)
                            Text(metric.label, color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelBars(channels: List<BusinessChannel>) {
    // The total is at least 1, so all-zero counts give empty bars instead of dividing by zero;
    // counts of 3, 1 and 0 give 0.75, 0.25 and 0.
    val total = channels.sumOf { it.value }.coerceAtLeast(1)
    ToolCard {
        ToolSectionTitle("咨询渠道")
        channels.forEach { ToolRatioBar(it.label, "${it.value}", it.value.toFloat() / total, it.color) }
    }
}

@Composable
private fun ToolRatioBar(label: String, value: String, ratio: Float, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed label width lines up the bars' start across rows.
        Text(label, color = XccxMuted, modifier = Modifier.width(72.dp))
        Box(Modifier.weight(1f).height(8.dp).background(XccxCanvas, RoundedCornerShape(4.dp))) {
            // Clamping keeps the fill inside the track even for a share below 0 or above 1.
            Box(Modifier.fillMaxWidth(ratio.coerceIn(0f, 1f)).height(8.dp).background(color, RoundedCornerShape(4.dp)))
        }
        Text(value, color = XccxInk, modifier = Modifier.padding(start = 8.dp))
    }
}
