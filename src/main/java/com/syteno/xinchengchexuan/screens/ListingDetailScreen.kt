/*
 * Shows a public listing's detail page, a full-screen image viewer and the vehicle parameter
 * screen. ListingDetailScreen sends EnsurePublicListingDetail whenever its route changes, then
 * renders whatever state.listingDetail holds. The page has a scrolling image pager and body, with
 * an action bar fixed below them. Tapping an image stores its index locally, and that index opens
 * ListingImagePreview as an overlay on top of the page. The preview keeps its zoom scale and pan
 * offset in State objects and shares them with a gesture handler. Both are reset whenever the
 * current page changes. VehicleParametersScreen draws each JSON parameter group as a card of name
 * and value rows.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.components.maskPriceWan
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxLine
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.PublicListingDetail
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Codes not in these maps look up to null, and listOfNotNull then drops them from the facts line.
 */
private val energyTypeNames = mapOf("energy_fuel" to "燃油", "energy_electric" to "纯电动", "energy_hybrid" to "插电混动")
private val transmissionTypeNames = mapOf("manual" to "手动", "automatic" to "自动")

/**
 * Both the icon tint and the title tint are XccxInk, and the back action sends AppIntent.Back.
 */
@Composable
private fun FindCarTopBar(title: String, dispatch: (AppIntent) -> Unit) =
    XccxTopBar(title, { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)

@Composable
fun ListingDetailScreen(route: AppRoute.ListingDetail, state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // Keyed on route, so opening a different listing sends the intent again with the new id and
    // source.
    LaunchedEffect(route) { dispatch(AppIntent.EnsurePublicListingDetail(route.listingId, route.source)) }
    // remember(route) closes any open preview when the route changes.
    var previewIndex by remember(route) { mutableStateOf<Int?>(null) }
    Box(Modifier.fillMaxSize().background(XccxCanvas)) {
        Column(Modifier.fillMaxSize()) {
            FindCarTopBar("车源详情", dispatch)
            // Only Content draws the scrolling body and the action bar. Error shows its message,
            // and every other state shows a spinner.
            when (val detail = state.listingDetail) {
                is LoadState.Content -> {
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        ListingImagePager(detail.value.listing.imageIds, imageLoader) { previewIndex = it }
                        ListingDetailBody(detail.value, state, dispatch)
                    }
                    ListingDetailActions(detail.value, state, dispatch)
                }
                is LoadState.Error -> XccxEmptyState("车源不可用", detail.message, Icons.Rounded.DirectionsCar)
                else -> XccxLoadingState()
            }
        }
        // The preview needs loaded content. If listingDetail leaves Content while the preview is
        // open, the overlay disappears, but previewIndex keeps its value.
        val listing = (state.listingDetail as? LoadState.Content)?.value?.listing
        previewIndex?.let { index ->
            if (listing != null) ListingImagePreview(listing.imageIds, index, imageLoader) { previewIndex = null }
        }
    }
}

@Composable
private fun ListingImagePager(imageIds: List<String>, imageLoader: ImageLoader, onOpen: (Int) -> Unit) {
    // The page count never drops below 1, while the pager itself is composed only when there are
    // images. An empty list therefore shows just the grey box.
    val pagerState = rememberPagerState { imageIds.size.coerceAtLeast(1) }
    Box(Modifier.fillMaxWidth().height(240.dp).background(XccxLine)) {
        if (imageIds.isNotEmpty()) {
            HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
                XccxNetworkImage(imageIds[page], imageLoader, Modifier.fillMaxSize().clickable { onOpen(page) }, ContentScale.Crop, "车源图片${page + 1}")
            }
            // The counter is one-based. Page index 0 of five images reads "1/5".
            Text(
                "${pagerState.currentPage + 1}/${imageIds.size}",
                Modifier.align(Alignment.BottomEnd).padding(10.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun ListingDetailBody(detail: PublicListingDetail, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val listing = detail.listing
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only the title, the price and the facts line are always shown. Tags, the two text
        // sections and the parameters link each need their data present.
        Text(listing.title, color = XccxInk, style = MaterialTheme.typography.titleMedium)
        // Guests see the masked price, as on the lists.
        Text(if (state.accountProfile == null) maskPriceWan(listing.priceCent) else listing.priceText, color = XccxOrange, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Each fact is optional and nulls are dropped. For an integer mileageKm, 56789 becomes 56,
        // then 5.6, then "5.6万公里". A value of 30000 gives 3.0, and removing the suffix leaves
        // "3万公里".
        val facts = listOfNotNull(
            listing.firstRegistrationMonth?.let { "上牌 $it" },
            listing.mileageKm?.let { "${(it / 1000) / 10.0}".removeSuffix(".0") + "万公里" },
            energyTypeNames[detail.energyType],
            transmissionTypeNames[detail.transmissionType],
            listingLocationName(listing.cityCode, state.regions),
        )
        Text(facts.joinToString(" · "), color = XccxMuted, style = MaterialTheme.typography.bodySmall)
        // Condition tags come first, then supplemental labels, with their names separated by two
        // spaces.
        val tags = listing.conditionTags + listing.supplementalLabels
        if (tags.isNotEmpty()) Text(tags.joinToString("  ") { it.name }, color = XccxOrange, style = MaterialTheme.typography.labelMedium)
        detail.conditionDescription?.let { DetailSection("车况描述", it) }
        detail.configurationHighlights?.let { DetailSection("亮点配置", it) }
        // The parameters link appears only when the detail reports that parameters exist.
        if (detail.hasVehicleParameters) {
            TextButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.VehicleParameters(listing.listingId))) }) { Text("查看参数配置", color = XccxOrange) }
        }
        // The whole merchant card is clickable and opens that merchant's profile.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(XccxSurface)
                .clickable { dispatch(AppIntent.Navigate(AppRoute.MerchantProfile(listing.merchant.merchantId))) }.padding(12.dp),
        ) {
            Text(listing.merchant.name, color = XccxInk, style = MaterialTheme.typography.titleSmall)
            Text("经营${listing.merchant.operatingYears}年 · 在售${listing.merchant.onSaleCount}辆", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text(detail.riskNotice, Modifier.fillMaxWidth().background(XccxOrangeSoft, RoundedCornerShape(8.dp)).padding(10.dp), color = XccxMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun DetailSection(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = XccxInk, style = MaterialTheme.typography.titleSmall)
        Text(text, color = XccxInk, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ListingDetailActions(detail: PublicListingDetail, state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val listingId = detail.listing.listingId
    Row(Modifier.fillMaxWidth().background(XccxSurface).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The filled or outlined heart follows state.isListingFavorite, not a field of this
        // listing.
        IconButton(onClick = { dispatch(AppIntent.ToggleListingFavorite(listingId)) }) {
            Icon(
                if (state.isListingFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = if (state.isListingFavorite) "已收藏" else "收藏", tint = XccxOrange,
            )
        }
        // Starting a chat sends only the listing id.
        OutlinedButton(onClick = { dispatch(AppIntent.CreateConversationForListing(listingId)) }, content = ComposableSingletonsPublicDetailScreens.privateChatContent)
        // The phone button is disabled while a reveal is in progress, so a second tap sends
        // nothing. weight(1f) lets it fill the rest of the bar.
        Button(
            onClick = { dispatch(AppIntent.RevealListingPhone(listingId)) },
            enabled = !state.isRevealingListingPhone,
            modifier = Modifier.padding(start = 8.dp).weight(1f),
        ) {
            Icon(Icons.Rounded.Call, contentDescription = null)
            Text("电话咨询", Modifier.padding(start = 4.dp))
        }
    }
}

/** Full-screen viewer: swipe between images, pinch to zoom (1–4×) and pan while zoomed. */
@Composable
fun ListingImagePreview(imageIds: List<String>, initialIndex: Int, imageLoader: ImageLoader, onDismiss: () -> Unit) {
    // The pager opens on the tapped image, and its page count is the number of images.
    val pagerState = rememberPagerState(initialPage = initialIndex) { imageIds.size }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // pointerInput(page) is not restarted when the scale changes, so the gesture loop reads the
    // latest scale through this State.
    val currentScale = rememberUpdatedState(scale.floatValue)
    // A new page starts unzoomed.
    LaunchedEffect(pagerState.currentPage) {
        // Both are reset together, so a smaller image never inherits an offset left over from a
        // previous zoom.
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Swiping between pages is turned off while zoomed, so a drag pans the image instead of
        // changing page.
        HorizontalPager(pagerState, Modifier.fillMaxSize(), userScrollEnabled = scale.floatValue == 1f) { page ->
            XccxNetworkImage(
                imageIds[page], imageLoader,
                Modifier.fillMaxSize()
                    .pointerInput(page) { awaitPointerEventScope { while (true) handleImagePreviewGestures(page, pagerState.currentPage, scale, offset, currentScale) } }
                    .graphicsLayer {
                        // Only the current page is transformed. Neighbouring pages seen during a
                        // swipe are drawn unscaled.
                        if (page == pagerState.currentPage) {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                    },
                ContentScale.Fit, "车源大图${page + 1}",
            )
        }
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭大图", tint = Color.White)
        }
        // The label shows the one-based page and the zoom as a whole percentage. A scale of 1.5
        // reads "150%".
        Text(
            "${pagerState.currentPage + 1}/${imageIds.size}  ${(scale.floatValue * 100).roundToInt()}%",
            Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp), color = Color.White.copy(alpha = 0.82f),
        )
    }
}

@Composable
fun VehicleParametersScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        FindCarTopBar("参数配置", dispatch)
        when (val parameters = state.vehicleParameters) {
            is LoadState.Content -> Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The empty-state message does not stop the loop below, so any groups that exist
                // are still drawn after it.
                if (!parameters.value.hasParameters) XccxEmptyState("暂无参数配置", "商家尚未提供该车的参数", Icons.Rounded.DirectionsCar)
                // A group whose values are not a JSON object draws only its title.
                parameters.value.groups.forEach { (group, values) ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(XccxSurface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(group, color = XccxInk, style = MaterialTheme.typography.titleSmall)
                        (values as? JsonObject)?.forEach { (name, value) ->
                            Row {
                                Text(name, Modifier.weight(1f), color = XccxMuted, style = MaterialTheme.typography.bodyMedium)
                                // String primitives are shown without quotes. JsonNull, arrays and
                                // nested objects fall back to their JSON text, so a null value
                                // reads "null".
                                Text((value as? JsonPrimitive)?.contentOrNull ?: value.toString(), color = XccxInk, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
                // The disclaimer always closes the list, even when no groups are present.
                Text(parameters.value.disclaimer, color = XccxMuted, style = MaterialTheme.typography.bodySmall)
            }
            is LoadState.Error -> XccxEmptyState("参数加载失败", parameters.message, Icons.Rounded.DirectionsCar)
            else -> XccxLoadingState()
        }
    }
}
