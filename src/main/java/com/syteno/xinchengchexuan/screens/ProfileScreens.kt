/*
 * Draws the Me tab, its salesperson-binding dialogs and the profile editor from AppUiState, and
 * sends every user action out as an AppIntent through dispatch. ProfileCard and ProfileEntry give
 * every section one card look and one row look. ProfileAvatar gives one avatar look, and
 * reviewNoticeText gives one wording for the review notice that both screens show. Nothing here
 * changes app state directly: the editor sends a whole ProfileEditorState copy on each edit, and a
 * separate submit intent on save. Besides scroll positions, the region menu's open flag is the
 * only state kept locally.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AccountProfileState
import com.syteno.xinchengchexuan.app.AccountRole
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.contentOrEmpty
import com.syteno.xinchengchexuan.app.cityRegionLevel
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.design.XccxSurface

/** The back-arrow title bar every profile sub-screen shares. */
@Composable
internal fun ProfileTopBar(title: String, dispatch: (AppIntent) -> Unit) =
    XccxTopBar(title, { dispatch(AppIntent.Back) }, MaterialTheme.typography.titleMedium, XccxInk, XccxInk)

/**
 * A null or blank avatarUrl draws the nickname's first character on the soft circle in place of an
 * image, e.g. "老" for "老王开车". An empty nickname leaves the circle blank. size is read as dp.
 */
@Composable
internal fun ProfileAvatar(avatarUrl: String?, nickname: String, imageLoader: ImageLoader, size: Int) {
    // Both branches use this one modifier, so the initial and the loaded image share the same
    // circle, size and background.
    val modifier = Modifier.size(size.dp).clip(CircleShape).background(XccxOrangeSoft)
    if (avatarUrl.isNullOrBlank()) {
        Box(modifier, contentAlignment = Alignment.Center) { Text(nickname.take(1), color = XccxOrange, fontWeight = FontWeight.Bold) }
    } else {
        XccxNetworkImage(avatarUrl, imageLoader, modifier, contentDescription = "头像")
    }
}

/**
 * Padding before the clip leaves margin outside the rounded surface, while padding after the
 * background keeps content inside it. Children are spaced 8 dp apart.
 */
@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clip(RoundedCornerShape(XccxRadius.card)).background(XccxSurface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
private fun ProfileEntry(label: String, value: String? = null, onClick: () -> Unit) {
    // The whole row is the tap target, not just the label.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes all spare width, which pushes the value and the chevron to the
        // right edge.
        Text(label, Modifier.weight(1f), color = XccxInk)
        // A null value draws nothing, leaving only the label and the chevron.
        value?.let { Text(it, color = XccxMuted, style = MaterialTheme.typography.labelMedium) }
        Text("  ›", color = XccxMuted)
    }
}

/**
 * The Me tab: the account summary with counters, merchant status and recent post, then the
 * entries; a guest gets a login entry in place of the summary.
 */
@Composable
fun ProfileScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    val navigate = { route: AppRoute -> dispatch(AppIntent.Navigate(route)) }
    // The header, the summary and the entries scroll together as one column.
    Column(Modifier.fillMaxSize().background(XccxCanvas).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的", Modifier.weight(1f), color = XccxInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            IconButton(onClick = { navigate(AppRoute.Settings) }, content = ComposableSingletonsMainScreens.settingsIconLabel)
        }
        val profile = state.accountProfile
        // A null accountProfile is treated as a guest: the login card replaces the summary, and
        // the account-and-security entry below is left out.
        if (profile == null) {
            ProfileCard {
                Text("登录后查看你的收藏、关注和帖子", color = XccxMuted)
                Button(onClick = { navigate(AppRoute.Login) }, colors = ButtonDefaults.buttonColors(containerColor = XccxOrange)) { Text("登录 / 注册") }
            }
        } else {
            AccountSummary(profile, imageLoader, navigate)
        }
        ProfileCard {
            ProfileEntry("我的帖子") { navigate(AppRoute.MyPosts) }
            ProfileEntry("收藏的帖子") { navigate(AppRoute.Favorites) }
            ProfileEntry("收藏的车源") { navigate(AppRoute.FavoriteListings) }
            ProfileEntry("我的关注") { navigate(AppRoute.Following) }
            // The "已绑定" value appears only when a profile exists and has a salespersonId, so
            // guests and unbound users see no value. The tap dispatches a scan request rather than
            // navigating, and what shows next comes from the dialogs composed below.
            ProfileEntry("绑定业务员", profile?.salespersonId?.let { "已绑定" }) { dispatch(AppIntent.ScanSalespersonQr) }
            ProfileEntry("帮助与反馈") { navigate(AppRoute.HelpFeedback) }
            ProfileEntry("我的反馈与举报") { navigate(AppRoute.MyFeedback) }
            if (profile != null) ProfileEntry("账号与安全") { navigate(AppRoute.AccountManagement) }
        }
    }
    // Called after the column, so the dialogs are composed on every pass of the tab. Each one
    // appears only while its flag or pending id is set in state.
    SalespersonBindingDialogs(state, dispatch)
}

/**
 * Emits three cards in turn: the account summary with its counters, the merchant status, and the
 * most recent post.
 */
@Composable
private fun AccountSummary(profile: AccountProfileState, imageLoader: ImageLoader, navigate: (AppRoute) -> Unit) {
    ProfileCard {
        // Only the avatar-and-text row opens the editor; the counters below have their own tap
        // targets.
        Row(Modifier.clickable { navigate(AppRoute.ProfileEdit) }, verticalAlignment = Alignment.CenterVertically) {
            // BottomEnd alignment lays the edit badge over the avatar's lower right corner.
            Box(contentAlignment = Alignment.BottomEnd) {
                ProfileAvatar(profile.avatarUrl, profile.nickname, imageLoader, 64)
                ComposableSingletonsMainScreens.editAvatarBadge()
            }
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(profile.nickname, color = XccxInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        profile.accountLabel,
                        Modifier.padding(start = 6.dp).background(XccxOrangeSoft, RoundedCornerShape(XccxRadius.small)).padding(horizontal = 5.dp),
                        color = XccxOrange, style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Null parts are dropped before joining. The result is the phone mask, " · " and
                // the region when both exist, e.g. "138****0001 · " plus the region. It is just
                // the phone mask when regionName is null, and empty text when both are null.
                Text(listOfNotNull(profile.phoneMask, profile.regionName).joinToString(" · "), color = XccxMuted, style = MaterialTheme.typography.labelMedium)
                profile.bio?.takeIf(String::isNotBlank)?.let { Text(it, color = XccxMuted, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // Any status other than "none" shows the notice, with its text taken from
        // reviewNoticeText.
        if (profile.profileReviewStatus != "none") {
            Text(reviewNoticeText(profile.profileReviewStatus, profile.profileReviewReason), color = XccxOrange, style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            Counter(profile.publishedPostCount, "发布") { navigate(AppRoute.MyPosts) }
            // The like and follower counters have empty handlers, so tapping them leads nowhere.
            Counter(profile.receivedLikeCount, "获赞") {}
            Counter(profile.followerCount, "粉丝") {}
            Counter(profile.followingCount, "关注") { navigate(AppRoute.Following) }
            // Shows post and listing favourites added together, e.g. 3 + 2 shows 5, yet a tap
            // opens only the post favourites.
            Counter(profile.favoritePostCount + profile.favoriteListingCount, "收藏") { navigate(AppRoute.Favorites) }
        }
    }
    ProfileCard {
        // The branches are checked in order, so a merchant who also has a pending application
        // still shows as a merchant. Only the first ten characters of merchantMembershipEndsAt are
        // shown, or the whole value when it is shorter.
        val merchantText = when {
            profile.role == AccountRole.MERCHANT ->
                "商家身份已开通" + (profile.merchantMembershipEndsAt?.let { " · 会员至 ${it.take(10)}" } ?: "")
            profile.pendingMerchantApplication != null -> "商家入驻申请审核中"
            else -> "尚未开通商家身份"
        }
        ProfileEntry("商家状态", merchantText) {
            // With an empty application history the entry leads to the Service route; with any
            // history it opens the application records.
            navigate(if (profile.merchantApplicationHistory.isEmpty()) AppRoute.Service else AppRoute.MerchantApplicationRecords)
        }
    }
    ProfileCard {
        Text("最近发布", color = XccxInk, style = MaterialTheme.typography.titleSmall)
        val post = profile.recentPost
        if (post == null) {
            // The empty placeholder is called with this Column's scope as its receiver.
            Column { ComposableSingletonsMainScreens.emptyPostsCard(this) }
        } else {
            Column(Modifier.fillMaxWidth().clickable { navigate(AppRoute.MyPosts) }, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Shows the type label in brackets ahead of the title on one line; the whole block
                // opens My Posts.
                Text("[${post.typeLabel}] ${post.title}", color = XccxInk)
                Text(post.metadata, color = XccxMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun Counter(value: Int, label: String, onClick: () -> Unit) {
    // clickable is applied even when the handler is empty, so every counter gives tap feedback.
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", color = XccxInk, fontWeight = FontWeight.Bold)
        Text(label, color = XccxMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * "rejected" yields the rejection text, with "：" and the reason appended only when reason is
 * non-null. Every other status, unknown ones included, yields the pending text. Both callers shown
 * check for "none" before calling.
 */
private fun reviewNoticeText(status: String, reason: String?): String =
    when (status) {
        "rejected" -> "资料审核未通过" + (reason?.let { "：$it" } ?: "")
        else -> "资料审核中，通过后对其他用户展示"
    }

/** The camera note before a scan, then the confirmation of the scanned salesperson. */
@Composable
fun SalespersonBindingDialogs(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Shown before the camera is used. Accepting dispatches AcceptSalespersonQrPrivacy, while both
    // cancel and outside dismissal send the same dismiss intent.
    if (state.showSalespersonQrPrivacyDialog) {
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissSalespersonQrPrivacy) },
            title = { Text("扫码绑定业务员") },
            text = { Text("扫码需要使用相机，仅用于识别业务员二维码，不会保存或上传拍摄画面。") },
            confirmButton = { TextButton(onClick = { dispatch(AppIntent.AcceptSalespersonQrPrivacy) }) { Text("同意并扫码") } },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissSalespersonQrPrivacy) }) { Text("取消") } },
        )
    }
    // Appears while a scanned id waits for confirmation, and shows that id. Confirm is disabled
    // while isBindingSalesperson is set, so no second confirm can be sent during a binding. The
    // two dialogs read separate state, so nothing here keeps them from showing together.
    state.pendingSalespersonBindingId?.let { salespersonId ->
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissSalespersonBinding) },
            title = { Text("确认绑定业务员") },
            text = { Text("业务员编号：$salespersonId\n绑定后不能自行更换。") },
            confirmButton = {
                TextButton(enabled = !state.isBindingSalesperson, onClick = { dispatch(AppIntent.ConfirmSalespersonBinding) }) { Text("确认绑定") }
            },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissSalespersonBinding) }) { Text("取消") } },
        )
    }
}

/**
 * Chip selection compares editor.gender with these exact strings, so a stored gender outside this
 * list selects no chip.
 */
private val genderOptions = listOf("男", "女", "未设置")

/** Nickname, gender, region and bio, with the avatar and the review notice above them. */
@Composable
fun ProfileEditScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // Read from state on every composition; the screen keeps no copy of its own.
    val editor = state.profileEditor
    // Each edit replaces the whole editor with a changed copy, so every keystroke becomes one
    // UpdateProfileEditor dispatch.
    val update = { value: com.syteno.xinchengchexuan.app.ProfileEditorState -> dispatch(AppIntent.UpdateProfileEditor(value)) }
    Column(Modifier.fillMaxSize().background(XccxCanvas).verticalScroll(rememberScrollState())) {
        ProfileTopBar("编辑资料", dispatch)
        // The status comes from the editor but the reason comes from accountProfile. A rejection
        // with no signed-in profile therefore shows without a reason.
        if (editor.reviewStatus != "none") {
            ProfileCard {
                Text(reviewNoticeText(editor.reviewStatus, state.accountProfile?.profileReviewReason), color = XccxOrange)
                TextButton(onClick = { dispatch(AppIntent.DismissProfileReviewNotice) }) { Text("知道了") }
            }
        }
        ProfileCard {
            Row(Modifier.clickable { dispatch(AppIntent.RequestProfileAvatarChange) }, verticalAlignment = Alignment.CenterVertically) {
                // The preview URL wins over the saved one, so a newly picked image shows before it
                // is saved.
                ProfileAvatar(editor.avatarPreviewUrl ?: editor.avatarUrl, editor.nickname, imageLoader, 56)
                // While upload progress is set, the label reads e.g. "头像上传中 40%"; when progress is
                // null it returns to "更换头像".
                Text(
                    editor.avatarUploadProgress?.let { "头像上传中 $it%" } ?: "更换头像",
                    Modifier.padding(start = 12.dp), color = XccxMuted,
                )
            }
            // The field is controlled: typed text appears only once the dispatched update comes
            // back in state.
            OutlinedTextField(editor.nickname, { update(editor.copy(nickname = it)) }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
            Text("性别", color = XccxMuted, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                genderOptions.forEach { option ->
                    FilterChip(selected = editor.gender == option, onClick = { update(editor.copy(gender = option)) }, label = { Text(option) })
                }
            }
            RegionField(state, editor, update)
            OutlinedTextField(editor.bio, { update(editor.copy(bio = it)) }, Modifier.fillMaxWidth(), label = { Text("简介") }, minLines = 2)
        }
        // The button has no enabled flag, so it can be tapped at any time, including while an
        // avatar upload is in progress.
        Button(
            onClick = { dispatch(AppIntent.SubmitProfileEditor) },
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XccxOrange),
        ) { Text("保存") }
    }
    // confirmButton is empty, so the camera, photo-library and cancel buttons are the only
    // actions.
    if (state.showProfileAvatarSourceDialog) {
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissProfileAvatarSource) },
            title = { Text("更换头像") },
            text = {
                Column {
                    TextButton(onClick = { dispatch(AppIntent.SelectProfileAvatarCamera) }) { Text("拍照") }
                    TextButton(onClick = { dispatch(AppIntent.SelectProfileAvatarFromPhotoLibrary) }) { Text("从相册选择") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissProfileAvatarSource) }) { Text("取消") } },
        )
    }
}

// Cities of the region list the app has loaded; the chosen one keeps its province with it.
@Composable
private fun RegionField(
    state: AppUiState,
    editor: com.syteno.xinchengchexuan.app.ProfileEditorState,
    update: (com.syteno.xinchengchexuan.app.ProfileEditorState) -> Unit,
) {
    // remember keeps the open flag across recompositions; dismissing the menu or picking a city
    // sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    // Only entries at cityRegionLevel are offered, ordered by sortOrder.
    val cities = state.regions.contentOrEmpty().filter { it.level == cityRegionLevel }.sortedBy { it.sortOrder }
    Box {
        // A blank region shows "未设置". With no cities loaded, the tap leaves the menu closed.
        ProfileEntry("地区", editor.region.ifBlank { "未设置" }) { expanded = cities.isNotEmpty() }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A pick sets the name, provinceCode from parentCode, and cityCode in one copy, so
            // after any choice the three always belong to the same city.
            cities.forEach { city ->
                DropdownMenuItem(text = { Text(city.name) }, onClick = {
                    expanded = false
                    update(editor.copy(region = city.name, provinceCode = city.parentCode, cityCode = city.code))
                })
            }
        }
    }
}
