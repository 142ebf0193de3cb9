/*
 * Compose screens for the merchant side of the app: a service hub that picks which tools to show
 * from the account profile, plus pages for application records, the application form, VIP
 * benefits, points rules, the points ledger and membership renewal. Every screen reads one
 * AppUiState and acts only by sending AppIntent values through dispatch; locally they keep only
 * the form's typed text and which image-source dialog is open. Most pages are built from
 * MembershipPage, which gives a back-enabled top bar over a LazyColumn, and MembershipCard, which
 * draws the surface blocks. growthItems switches on the growth load state, and VipLevelTable draws
 * the level grid. Screens given onShown call it once on entering composition, while the points
 * history dispatches its own load.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import com.syteno.xinchengchexuan.app.MerchantApplicationImageTarget
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Paid
import androidx.compose.material.icons.rounded.PostAdd
import androidx.compose.material.icons.rounded.Rule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Stars
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AccountRole
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxCyanSoft
import com.syteno.xinchengchexuan.design.XccxCyanStrong
import com.syteno.xinchengchexuan.design.XccxGreen
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMembershipTableCurrent
import com.syteno.xinchengchexuan.design.XccxMembershipTableHeader
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxRed
import com.syteno.xinchengchexuan.design.XccxSurface
import com.syteno.xinchengchexuan.generated.resources.Res
import com.syteno.xinchengchexuan.generated.resources.stamp_membership_expired
import com.syteno.xinchengchexuan.model.MerchantGrowthSummary
import com.syteno.xinchengchexuan.model.MerchantMembershipSummary
import org.jetbrains.compose.resources.painterResource

/**
 * Internal aliases of the design colours, visible across the module under these names.
 */
internal val MerchantApplyInk = XccxInk
internal val MerchantApplyMuted = XccxMuted

/**
 * Each pair ties a tool tile to the route it opens, and the list order is the display order. The
 * code string is what ServiceScreen filters on. The records entry has to stay last, because
 * non-merchants are shown serviceTools.last() as their only tool. AppRoute.ListingEditor() is
 * built once, when this list is created.
 */
private val serviceTools = listOf(
    ServiceActionItem("publish_listing", Icons.Rounded.PostAdd, "发布车源", "录入车辆并提交审核", XccxOrange, XccxOrangeSoft) to AppRoute.ListingEditor(),
    ServiceActionItem("manage_listings", Icons.Rounded.DirectionsCar, "车源管理", "在售与审核中的车源", XccxCyanStrong, XccxCyanSoft) to AppRoute.MerchantListings,
    ServiceActionItem("business_data", Icons.Rounded.Analytics, "经营数据", "浏览、咨询与成交", XccxOrange, XccxOrangeSoft) to AppRoute.BusinessData,
    ServiceActionItem("cost_statistics", Icons.Rounded.Paid, "成本统计", "收车成本与单车利润", XccxCyanStrong, XccxCyanSoft) to AppRoute.CostStatistics,
    ServiceActionItem("acquisition", Icons.Rounded.Search, "收车工具", "按车架号查同款行情", XccxOrange, XccxOrangeSoft) to AppRoute.Acquisition,
    ServiceActionItem("points", Icons.Rounded.History, "积分明细", "成长积分收支记录", XccxCyanStrong, XccxCyanSoft) to AppRoute.PointsHistory,
    ServiceActionItem("points_rules", Icons.Rounded.Rule, "积分规则", "得分方式与等级门槛", XccxOrange, XccxOrangeSoft) to AppRoute.PointsRules,
    ServiceActionItem("benefits", Icons.Rounded.Stars, "会员权益", "VIP 等级与会员状态", XccxCyanStrong, XccxCyanSoft) to AppRoute.MerchantBenefits,
    ServiceActionItem("membership", Icons.Rounded.CardMembership, "会员续费", "年卡价格与有效期", XccxOrange, XccxOrangeSoft) to AppRoute.MembershipRenewal,
    ServiceActionItem("records", Icons.Rounded.FactCheck, "申请记录", "商家入驻审核结果", XccxCyanStrong, XccxCyanSoft) to AppRoute.MerchantApplicationRecords,
)

// The rules and benefits pages come with the points and membership tools; the records are no tool.
private val serviceToolCodeOf = mapOf("points_rules" to "points", "benefits" to "membership")

/**
 * The merchant workspace: the tools the server lists for the merchant, as its capabilities allow;
 * anyone else is led to apply.
 */
@Composable
fun ServiceScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, signedIn: Boolean, onShown: () -> Unit) {
    // The key Unit never changes, so onShown runs once each time the screen enters composition and
    // not on recompositions.
    LaunchedEffect(Unit) { onShown() }
    val profile = state.accountProfile
    LazyColumn(Modifier.fillMaxSize().background(XccxCanvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("商家服务", style = MaterialTheme.typography.titleLarge, color = XccxInk, fontWeight = FontWeight.Bold) }
        when {
            // Branch order matters. A null profile also makes the access-state test true, so it
            // counts as loading, and the later branches can rely on a non-null profile. For
            // merchants, the last branch keeps a tool only when two tests pass. First, its
            // capability flag must be true; only publish_listing and acquisition have one. Second,
            // its code, or the code serviceToolCodeOf maps it to, must be in merchantToolCodes,
            // with records passing regardless. Example: merchantToolCodes holding only "points"
            // shows points, points_rules and records.
            !signedIn -> item {
                MembershipCard {
                    Text("登录后即可使用商家服务", color = XccxInk)
                    Button(onClick = { dispatch(AppIntent.Navigate(AppRoute.Login)) }) { Text("去登录") }
                }
            }
            // Until merchantServiceAccessState arrives, a single loading item is shown.
            profile?.merchantServiceAccessState == null -> item { XccxLoadingState() }
            // Non-merchants get a status card, the apply entry and the records entry.
            profile.role != AccountRole.MERCHANT -> {
                item {
                    MembershipCard {
                        Text("成为商家", color = XccxInk, fontWeight = FontWeight.Bold)
                        Text(
                            if (profile.pendingMerchantApplication != null) "您的入驻申请正在审核中，请耐心等待" else "入驻后可发布车源、查看经营数据和使用收车工具",
                            color = XccxMuted,
                        )
                    }
                }
                // While an application is pending the apply entry is hidden, so this screen offers
                // no way to start a second one.
                if (profile.pendingMerchantApplication == null) {
                    item {
                        ServiceEntry(ServiceActionItem("apply", Icons.Rounded.AddBusiness, "申请成为商家", "填写店铺信息并上传资质", XccxOrange, XccxOrangeSoft)) {
                            dispatch(AppIntent.Navigate(AppRoute.MerchantApplicationDetail))
                        }
                    }
                }
                // Destructures the last pair, the records tool, into its tile and route.
                item { serviceTools.last().let { (tool, route) -> ServiceEntry(tool) { dispatch(AppIntent.Navigate(route)) } } }
            }
            else -> items(serviceTools.filter { (tool, _) ->
                when (tool.code) {
                    "publish_listing" -> profile.merchantCanPublishListing
                    "acquisition" -> profile.merchantCanUseAcquisitionTool
                    else -> true
                } && (tool.code == "records" || (serviceToolCodeOf[tool.code] ?: tool.code) in profile.merchantToolCodes)
            }) { (tool, route) -> ServiceEntry(tool) { dispatch(AppIntent.Navigate(route)) } }
        }
    }
}

@Composable
fun MerchantApplicationRecordsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader, onShown: () -> Unit) {
    LaunchedEffect(Unit) { onShown() }
    // Falls back to an empty list when there is no profile or no history, so the count below can
    // be zero.
    val records = state.accountProfile?.merchantApplicationHistory.orEmpty()
    MembershipPage("申请记录", dispatch) {
        // Loading and empty each add one item. The items call below runs in every case, and with a
        // count of zero it adds nothing.
        if (state.accountProfile?.merchantServiceAccessState == null) item { XccxLoadingState() }
        else if (records.isEmpty()) item { XccxEmptyState("暂无申请记录", "提交入驻申请后可在这里查看审核结果", Icons.Rounded.Storefront) }
        // Uses the count-and-index form. The key lookup, the content-type lookup and the item
        // builder are all built from the same records list, so a given index refers to the same
        // record in each of them.
        items(
            count = records.size,
            key = MerchantApplicationRecordsKeyLookup({ it.applicationId }, records),
            contentType = MerchantApplicationRecordsContentTypeLookup(MerchantApplicationRecordsDefaultKey, records),
        ) { index -> MerchantApplicationRecordItem(records, imageLoader)(this, index) }
    }
}

/** Store name, intro and the two photos; each photo uploads as soon as it is picked. */
@Composable
fun MerchantApplicationScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // Image previews, progress and uploaded URLs live in app state. The typed fields use
    // rememberSaveable, so they survive recreation of the screen.
    val images = state.merchantApplicationImages
    var storeName by rememberSaveable { mutableStateOf("") }
    var intro by rememberSaveable { mutableStateOf("") }
    // A non-null value means the source dialog is open for that image. Plain remember lets it
    // close if the screen is recreated.
    var sourceTarget by remember { mutableStateOf<MerchantApplicationImageTarget?>(null) }
    MembershipPage("申请成为商家", dispatch) {
        item {
            MembershipCard {
                OutlinedTextField(storeName, { storeName = it }, Modifier.fillMaxWidth(), label = { Text("店铺名称") }, singleLine = true)
                OutlinedTextField(intro, { intro = it }, Modifier.fillMaxWidth(), label = { Text("店铺简介") }, minLines = 3)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping a tile only opens the source dialog; the source chosen there is what
                // gets dispatched.
                ApplicationImageTile("门头照", images.storefrontPreviewUrl, images.storefrontUploadedUrl, images.storefrontUploadProgress, imageLoader) {
                    sourceTarget = MerchantApplicationImageTarget.STOREFRONT
                }
                ApplicationImageTile("营业执照", images.businessLicensePreviewUrl, images.businessLicenseUploadedUrl, images.businessLicenseUploadProgress, imageLoader) {
                    sourceTarget = MerchantApplicationImageTarget.BUSINESS_LICENSE
                }
            }
        }
        item {
            Button(
                onClick = { dispatch(AppIntent.SubmitMerchantApplication(storeName, images.storefrontUploadedUrl, images.businessLicenseUploadedUrl, intro)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("提交申请") }
        }
    }
    // Drawn outside MembershipPage, so it overlays the page whenever a target is set.
    sourceTarget?.let { target ->
        val close = { sourceTarget = null }
        // Every exit closes the dialog. Tapping outside and Cancel both also dispatch
        // DismissMerchantApplicationImageSource. The confirm slot is left empty because the two
        // source buttons are the choices.
        AlertDialog(
            onDismissRequest = { close(); dispatch(AppIntent.DismissMerchantApplicationImageSource) },
            title = { Text(if (target == MerchantApplicationImageTarget.STOREFRONT) "上传门头照" else "上传营业执照") },
            text = {
                Column {
                    // The target travels with the choice, so the picked photo lands in the slot
                    // that opened the dialog.
                    TextButton(onClick = { close(); dispatch(AppIntent.SelectMerchantApplicationImageCamera(target)) }) { Text("拍照") }
                    TextButton(onClick = { close(); dispatch(AppIntent.SelectMerchantApplicationImageFromPhotoLibrary(target)) }) { Text("从相册选择") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { close(); dispatch(AppIntent.DismissMerchantApplicationImageSource) }) { Text("取消") } },
        )
    }
}

@Composable
private fun ApplicationImageTile(label: String, previewUrl: String?, uploadedUrl: String?, progress: Int?, imageLoader: ImageLoader, onClick: () -> Unit) {
    // The whole column, photo box and caption together, is the tap target.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(96.dp).background(XccxSurface, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            // Shows the chosen photo cropped into the 96dp box once a preview URL exists,
            // otherwise a placeholder icon.
            if (previewUrl != null) {
                XccxNetworkImage(previewUrl, imageLoader, Modifier.fillMaxSize(), ContentScale.Crop, label)
            } else {
                Icon(Icons.Rounded.AddAPhoto, contentDescription = null, tint = XccxMuted)
            }
        }
        // Progress takes precedence, then the uploaded state, then the plain label. For example,
        // progress 40 shows "上传中 40%". Progress 0 still counts as uploading. With no progress and
        // an uploaded URL, the storefront tile reads "门头照已上传".
        Text(progress?.let { "上传中 $it%" } ?: if (uploadedUrl != null) "${label}已上传" else label, color = XccxMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun MerchantBenefitsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, onShown: () -> Unit) {
    LaunchedEffect(Unit) { onShown() }
    MembershipPage("会员权益", dispatch) {
        // The level card and table appear only when growth is Content; otherwise growthItems adds
        // one error or loading item. The membership card below is added in every case.
        growthItems(state.merchantGrowth) { growth ->
            item {
                MembershipCard {
                    Text("VIP${growth.vipLevel}", color = XccxOrange, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("当前积分 ${growth.currentPoints}", color = XccxInk)
                    // A null next threshold means the top level. Example: at vipLevel 2 with
                    // nextLevelMinPoints 500 it reads "升级到 VIP3 需 500 积分", which is the threshold
                    // itself, not the points still missing.
                    Text(growth.nextLevelMinPoints?.let { "升级到 VIP${growth.vipLevel + 1} 需 $it 积分" } ?: "已达最高等级", color = XccxMuted)
                }
            }
            item { VipLevelTable(growth) }
        }
        // MembershipStateCard handles its own loading and error states.
        item { MembershipStateCard(state.merchantMembership) }
    }
}

@Composable
fun PointsRulesScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, onShown: () -> Unit) {
    LaunchedEffect(Unit) { onShown() }
    MembershipPage("积分规则", dispatch) {
        growthItems(state.merchantGrowth) { growth ->
            item {
                MembershipCard {
                    Text("基础积分", color = XccxInk, fontWeight = FontWeight.Bold)
                    Text("发布帖子 ${growth.postBasePoints} 分/篇", color = XccxInk)
                    Text("回复评论 ${growth.replyBasePoints} 分/条", color = XccxInk)
                    Text("发布车源 ${growth.listingBasePoints} 分/辆", color = XccxInk)
                    // Shows today's content points against the cap exactly as the summary reports
                    // them.
                    Text("内容积分按等级倍数计算，今日已得 ${growth.todayContentPoints} / 上限 ${growth.todayContentPointsCap}", color = XccxMuted)
                }
            }
            item { VipLevelTable(growth) }
        }
    }
}

/**
 * Maps ledger reason codes to labels. Codes missing from this map are shown raw.
 */
private val pointsReasons = mapOf(
    "post_published" to "发布帖子",
    "reply_published" to "回复评论",
    "listing_published" to "发布车源",
    "post_removed" to "帖子被删除",
    "level_migration" to "等级迁移",
)

@Composable
fun PointsHistoryScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Unlike the other pages, this one starts the ledger load itself each time it enters
    // composition.
    LaunchedEffect(Unit) { dispatch(AppIntent.LoadMerchantPointsLedger) }
    MembershipPage("积分明细", dispatch) {
        (state.merchantGrowth as? LoadState.Content)?.value?.let { growth ->
            item { MembershipCard { Text("当前积分 ${growth.currentPoints}", color = XccxInk, fontWeight = FontWeight.Bold) } }
        }
        // Content lists the entries. Error, Empty and any other state, such as still loading, each
        // add one item.
        when (val ledger = state.merchantPointsLedger) {
            is LoadState.Content -> {
                // publicId serves as the item key, so each row keeps its identity as further pages
                // are appended.
                items(ledger.value.items, key = { it.publicId }) { entry ->
                    MembershipCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(pointsReasons[entry.reasonCode] ?: entry.reasonCode, color = XccxInk)
                            // appliedDelta is text, and its sign is read from a leading minus. "5"
                            // becomes a green "+5", "-3" stays a red "-3", and "0" shows as a
                            // green "+0".
                            val earned = !entry.appliedDelta.startsWith("-")
                            Text(if (earned) "+${entry.appliedDelta}" else entry.appliedDelta, color = if (earned) XccxGreen else XccxRed, fontWeight = FontWeight.Bold)
                        }
                        // take(10) keeps the first ten characters, which is the date when
                        // createdAt starts with a yyyy-MM-dd date.
                        Text("${entry.createdAt.take(10)} · 余额 ${entry.balanceAfter}", color = XccxMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // This trailing item drives paging. Composing it dispatches LoadMore, and keying
                // the effect on the next cursor makes it fire once per cursor. If a new page
                // leaves the item still visible with a new cursor, it fires again. Once HasMore
                // turns false, the item disappears.
                if (state.merchantPointsLedgerHasMore) {
                    item {
                        LaunchedEffect(state.merchantPointsLedgerNextCursor) { dispatch(AppIntent.LoadMoreMerchantPointsLedger) }
                        XccxLoadingState()
                    }
                }
            }
            is LoadState.Error -> item { XccxEmptyState("加载失败", ledger.message, Icons.Rounded.History) }
            // Empty is an object, so it matches by equality rather than by type.
            LoadState.Empty -> item { XccxEmptyState("暂无积分记录", "发布内容即可获得成长积分", Icons.Rounded.History) }
            else -> item { XccxLoadingState() }
        }
    }
}

/**
 * The annual card's price and the membership it would extend; paying is not part of this client.
 */
@Composable
fun MembershipRenewalScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, onShown: () -> Unit) {
    LaunchedEffect(Unit) { onShown() }
    MembershipPage("会员续费", dispatch) {
        item {
            MembershipCard {
                Text("商家年卡", color = XccxInk, fontWeight = FontWeight.Bold)
                // The price amount and its rule line are both formatted from the same
                // membershipPrice state.
                Text(commercePriceAmountText(state.membershipPrice), color = XccxOrange, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(commercePriceRuleText(state.membershipPrice), color = XccxMuted)
            }
        }
        item { MembershipStateCard(state.merchantMembership) }
    }
}

@Composable
private fun MembershipStateCard(membership: LoadState<MerchantMembershipSummary>) {
    // Only Content draws the card; Error shows the message and every other state shows loading.
    when (membership) {
        is LoadState.Content -> MembershipCard {
            val value = membership.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("会员状态", color = XccxInk, fontWeight = FontWeight.Bold)
                    Text(
                        when {
                            // Checked in order: an active membership, then an active trial, then
                            // any end date, meaning it has lapsed, and otherwise never opened. An
                            // active status with no end date prints an empty date.
                            value.membershipStatus == "active" -> "会员有效期至 ${value.membershipEndsAt.orEmpty().take(10)}"
                            value.trialStatus == "active" -> "试用中，试用期至 ${value.trialEndsAt.orEmpty().take(10)}"
                            value.membershipEndsAt != null -> "会员已于 ${value.membershipEndsAt.take(10)} 到期"
                            else -> "尚未开通会员"
                        },
                        color = XccxMuted,
                    )
                }
                // The stamp depends only on membershipStatus. With status "expired" and an active
                // trial, the trial text shows together with the stamp.
                if (value.membershipStatus == "expired") {
                    Image(painterResource(Res.drawable.stamp_membership_expired), contentDescription = "会员已过期", modifier = Modifier.size(56.dp))
                }
            }
        }
        is LoadState.Error -> XccxEmptyState("会员状态加载失败", membership.message, Icons.Rounded.CardMembership)
        else -> XccxLoadingState()
    }
}

/**
 * An extension on LazyListScope, so the content lambda can add its own items. The Error and
 * loading branches each add exactly one item.
 */
private fun LazyListScope.growthItems(growth: LoadState<MerchantGrowthSummary>, content: LazyListScope.(MerchantGrowthSummary) -> Unit) {
    when (growth) {
        is LoadState.Content -> content(growth.value)
        is LoadState.Error -> item { XccxEmptyState("加载失败", growth.message, Icons.Rounded.Stars) }
        else -> item { XccxLoadingState() }
    }
}

@Composable
private fun VipLevelTable(growth: MerchantGrowthSummary) {
    // One row per level rule, in the order the summary lists them. The multiplier gets a "倍"
    // suffix.
    val rows = growth.levelRules.map { MerchantVipTableRow("VIP${it.vipLevel}", it.minPoints, "${it.contentMultiplier}倍", it.dailyContentPointsCap) }
    MembershipCard {
        Text("等级权益", color = XccxInk, fontWeight = FontWeight.Bold)
        (listOf(MerchantVipTableRow("等级", "所需积分", "内容倍数", "每日上限")) + rows).forEachIndexed { index, row ->
            val current = index > 0 && growth.levelRules[index - 1].vipLevel == growth.vipLevel
            // Index 0 is the header row, and row i shows levelRules[i - 1]. A row is highlighted
            // when its level equals growth.vipLevel. Example: with rules for levels 1, 2 and 3 and
            // vipLevel 2, index 2 is highlighted.
            Row(
                Modifier.fillMaxWidth()
                    .background(if (index == 0) XccxMembershipTableHeader else if (current) XccxMembershipTableCurrent else XccxSurface)
                    .padding(vertical = 6.dp),
            ) {
                // Four cells of equal weight, so the columns line up between the header and the
                // data rows.
                listOf(row.level, row.threshold, row.multiplier, row.dailyCap).forEach { Text(it, Modifier.weight(1f), color = XccxInk) }
            }
        }
    }
}

@Composable
private fun ServiceEntry(tool: ServiceActionItem, onClick: () -> Unit) {
    // Because clickable comes before padding, the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().background(XccxSurface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(tool.iconBackground, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(tool.icon, contentDescription = null, tint = tool.iconTint)
        }
        Column(Modifier.padding(start = 12.dp)) {
            Text(tool.title, color = XccxInk, fontWeight = FontWeight.Bold)
            Text(tool.summary, color = XccxMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The top bar's back action dispatches AppIntent.Back. The content is a LazyListScope builder, so
 * pages add items directly.
 */
@Composable
private fun MembershipPage(title: String, dispatch: (AppIntent) -> Unit, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        XccxTopBar(title, { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Stacks its content 6dp apart on a rounded surface that fills the width.
 */
@Composable
private fun MembershipCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(XccxSurface, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}
