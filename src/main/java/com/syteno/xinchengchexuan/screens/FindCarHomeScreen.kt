/*
 * Builds the find-car home page: a header with a region label and a search entry, four
 * quick-filter tiles, and the featured listings list, which loads more as it scrolls. It also
 * holds the province and city bottom sheet. Whether the sheet is open is the only local state,
 * kept with rememberSaveable. Everything else comes from AppUiState, and every action is
 * dispatched as an intent. LoadMoreEffect runs one long-lived flow of last-visible indices. The
 * home screen builds a new collector for each index from state read through rememberUpdatedState,
 * so the effect never acts on stale paging flags. listingLocationName is shared with the listing
 * detail screen.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRegionSelection
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.ListingQuickFilter
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.app.contentOrEmpty
import com.syteno.xinchengchexuan.app.provinceRegionLevel
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.model.Region

/**
 * The pair order sets the tile order from left to right. Each filter is passed as the argument of
 * the ListingSearch route.
 */
private val quickFilterLabels = listOf(
    ListingQuickFilter.UNDER_FIVE_WAN to "5万以内",
    ListingQuickFilter.SUV to "SUV",
    ListingQuickFilter.NEW_ENERGY to "新能源",
    ListingQuickFilter.NEARLY_NEW to "准新车",
)

/** The city's name from the loaded regions; blank until they arrive or for an unknown code. */
internal fun listingLocationName(cityCode: String, regions: LoadState<List<Region>>): String? =
    regions.contentOrEmpty().firstOrNull { it.code == cityCode }?.name

/** Dispatches load-more when the last visible row nears the end of the list. */
@Composable
internal fun LoadMoreEffect(listState: LazyListState, onLastVisible: suspend (Int) -> Unit) {
    // The effect is keyed only on listState, so the onLastVisible captured in the first
    // composition is the one used for its whole life. Values that change must be read through
    // State inside that lambda.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index actually changes, and it emits 0 when no row is
        // visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { onLastVisible(it) }
    }
}

@Composable
fun FindCarHomeScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // rememberSaveable keeps the sheet open across configuration changes and process recreation.
    var showLocationSheet by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // latestState is read through a State delegate, so the long-lived load-more lambda always sees
    // the current AppUiState.
    val latestState by rememberUpdatedState(state)
    // A new collector is built for each emitted index from the latest state, listState and
    // dispatch.
    LoadMoreEffect(listState) { LoadMoreFeaturedCollector(latestState, listState, dispatch).emit(it) }
    Box(Modifier.fillMaxSize().background(XccxCanvas)) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // The whole header is a single list item at index 0, so listing rows start at index 1.
            // With ten featured listings, the last one is at index 10.
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the region label only opens the local sheet and dispatches nothing.
                    Row(Modifier.clickable { showLocationSheet = true }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.LocationOn, contentDescription = null, tint = XccxOrange, modifier = Modifier.size(18.dp))
                        Text(state.selectedRegion.label, color = XccxInk, fontWeight = FontWeight.Bold)
                    }
                    // The modifier order is clip, background, clickable, padding. The ripple
                    // therefore stays inside the rounded pill and the padded area is tappable.
                    Row(
                        Modifier.padding(start = 10.dp).weight(1f).clip(RoundedCornerShape(18.dp)).background(XccxSurface)
                            .clickable { dispatch(AppIntent.Navigate(AppRoute.ListingSearch())) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Search, contentDescription = null, tint = XccxMuted, modifier = Modifier.size(18.dp))
                        Text("搜索品牌、车系", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every tile takes weight(1f), so the four tiles split the row width equally.
                    quickFilterLabels.forEach { (filter, label) ->
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(XccxOrangeSoft)
                                .clickable { dispatch(AppIntent.Navigate(AppRoute.ListingSearch(filter))) }.padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(label, color = XccxInk, fontWeight = FontWeight.SemiBold) }
                    }
                }
                Text("精选好车", color = XccxInk, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            }
            // Content draws the listings plus an optional loading footer. Error shows the server
            // message, and Empty suggests switching city. Any other state shows a spinner.
            when (val featured = state.featuredListings) {
                is LoadState.Content -> {
                    // The row renderer is built once from the full list and is called by index for
                    // each row.
                    val item = FindCarHomeListingItem(featured.value, state, dispatch, imageLoader)
                    // Rows are keyed by listingId, so an id repeated across pages would break the
                    // unique-key rule.
                    itemsIndexed(featured.value, key = { _, listing -> listing.listingId }) { index, _ -> item(this, index) }
                    // The spinner footer is appended after the last row while the next page loads.
                    if (state.isLoadingMoreFeaturedListings) item { XccxLoadingState() }
                }
                is LoadState.Error -> item { XccxEmptyState("车源加载失败", featured.message, Icons.Rounded.Search) }
                LoadState.Empty -> item { XccxEmptyState("暂无车源", "当前城市暂无精选车源，换个城市看看", Icons.Rounded.LocationOn) }
                else -> item { XccxLoadingState() }
            }
        }
        // The sheet is drawn after the list inside the same Box, so it covers the list.
        if (showLocationSheet) {
            FindCarLocationSheet(
                state = state,
                onSelect = { dispatch(AppIntent.SelectRegion(it)) },
                onDismiss = { showLocationSheet = false },
            )
        }
    }
}

/** Province list on the left, its cities two to a row on the right; 全国 clears the city. */
@Composable
fun FindCarLocationSheet(state: AppUiState, onSelect: (AppRegionSelection) -> Unit, onDismiss: () -> Unit) {
    val regions = state.regions.contentOrEmpty()
    // Only regions at the province level are kept, ordered by sortOrder.
    val provinces = regions.filter { it.level == provinceRegionLevel }.sortedBy { it.sortOrder }
    // The highlighted province is set once: the selected region's province, or else the first
    // loaded one. Later state changes do not reset it.
    val selectedProvinceCode = remember { mutableStateOf(state.selectedRegion.provinceCode ?: provinces.firstOrNull()?.code) }
    // This is null when the stored code matches no loaded province, and then the city column is
    // not drawn.
    val selectedProvince = provinces.firstOrNull { it.code == selectedProvinceCode.value }
    // The dimmed full-screen backdrop closes the sheet on tap.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onDismiss)) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(420.dp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(XccxSurface).clickable(enabled = false) {},
        ) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) { ComposableSingletonsMainScreens.sheetHandleA() }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("选择城市", color = locationSheetInkColor, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = ComposableSingletonsMainScreens.locationSheetCloseIcon)
            }
            // 全国 is 120dp wide, the same width as the province column. It is highlighted when no
            // city is selected.
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).width(120.dp)) {
                LocationCityButton("全国", state.selectedRegion.cityCode == null, Modifier.fillMaxWidth()) {
                    // An AppRegionSelection built with its defaults is sent, and then the sheet
                    // closes.
                    onSelect(AppRegionSelection())
                    onDismiss()
                }
            }
            Row(Modifier.fillMaxSize()) {
                // The renderer receives the state holder itself, not its value, so a province tap
                // can change which province is highlighted.
                val provinceItem = FindCarLocationProvinceItem(provinces, selectedProvinceCode)
                LazyColumn(Modifier.width(120.dp).fillMaxSize().background(XccxCanvas)) {
                    itemsIndexed(provinces, key = { _, province -> province.code }) { index, _ -> provinceItem(this, index) }
                }
                if (selectedProvince != null) {
                    // The cities under the chosen province are sorted and paired for the
                    // two-column grid. Five cities give rows of 2, 2 and 1.
                    val rows = regions.filter { it.parentCode == selectedProvince.code }.sortedBy { it.sortOrder }.chunked(2)
                    val rowContent = LocationCityRowContent(rows, state.selectedRegion, onSelect, selectedProvince, onDismiss)
                    LazyColumn(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // City rows have no explicit key, so they are identified by position.
                        itemsIndexed(rows) { index, _ -> rowContent(this, index) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ProvinceSelectorItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected province takes the surface colour so it joins the city pane. The others stay
    // transparent over the canvas column.
    Text(
        label,
        Modifier.fillMaxWidth().background(if (selected) XccxSurface else Color.Transparent).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = if (selected) XccxOrange else locationSheetInkColor,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
internal fun LocationCityButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so its width applies before the clip and the click area.
    Box(
        modifier.clip(RoundedCornerShape(6.dp)).background(if (selected) XccxOrangeSoft else XccxCanvas).clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) XccxOrange else locationSheetInkColor, style = MaterialTheme.typography.bodyMedium) }
}
