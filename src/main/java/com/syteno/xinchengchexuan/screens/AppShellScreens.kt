/*
 * Draws the app shell around the feature screens: the settings page, the platform rules list and
 * the global dialogs. Rows and buttons turn into AppIntents passed to dispatch, with two
 * exceptions. Agreement links call openPage with a URL from state.agreementUrl or the agreement's
 * contentUrl, and the cache confirm also calls clearImageLoaderCaches. AppShellDialogs shows at
 * most one dialog at a time, chosen by the first true condition in its when. Privacy consent
 * therefore outranks agreement updates, which outrank the update prompt and then cache clearing.
 * formatCacheSize turns the stored byte count into the text that both the settings row and the
 * cache dialog show.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syteno.xinchengchexuan.ComposableSingletonsAppKt
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.agreementUrl
import com.syteno.xinchengchexuan.app.listingPublishRulesAgreementType
import com.syteno.xinchengchexuan.app.privacyPolicyAgreementType
import com.syteno.xinchengchexuan.app.userAgreementType
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxLine
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange

@Composable
fun SettingsScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // The whole page scrolls, top bar included.
    Column(Modifier.fillMaxSize().background(XccxCanvas).verticalScroll(rememberScrollState())) {
        ShellTopBar("设置") { dispatch(AppIntent.Back) }
        SettingsGroup {
            // Both the row and the switch change the setting. A row tap dispatches the negation of
            // the current value, and the switch dispatches its own new value.
            SettingsRow("消息通知", if (state.notificationEnabled) "已开启" else "未开启", { dispatch(AppIntent.SetNotificationEnabled(!state.notificationEnabled)) }) {
                Switch(checked = state.notificationEnabled, onCheckedChange = { dispatch(AppIntent.SetNotificationEnabled(it)) })
            }
            // Tapping only asks for the confirm dialog; the clearing itself happens in
            // AppShellDialogs.
            SettingsRow("清除缓存", formatCacheSize(state.imageCacheSizeBytes), { dispatch(AppIntent.RequestClearImageCache) })
            SettingsRow("检查更新", "当前版本 v${state.appVersionName}", { dispatch(AppIntent.CheckForAppUpdate) })
        }
        SettingsGroup {
            SettingsRow("关于平台", null, { dispatch(AppIntent.Navigate(AppRoute.AboutPlatform)) })
            SettingsRow("平台规则", null, { dispatch(AppIntent.Navigate(AppRoute.PlatformRules)) })
            // Account management, and the log-out button below, appear only while accountProfile
            // is non-null.
            if (state.accountProfile != null) {
                SettingsRow("账号管理", null, { dispatch(AppIntent.Navigate(AppRoute.AccountManagement)) })
            }
        }
        if (state.accountProfile != null) {
            TextButton(
                onClick = { dispatch(AppIntent.RequestLogout) },
                modifier = Modifier.fillMaxWidth().padding(16.dp).background(Color.White, MaterialTheme.shapes.medium),
            ) { Text("退出登录", color = XccxOrange, fontWeight = FontWeight.Medium) }
        }
    }
}

/** The agreements and rules, each opened on its served page. */
@Composable
fun PlatformRulesScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, openPage: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ShellTopBar("平台规则") { dispatch(AppIntent.Back) }
        SettingsGroup {
            // Each pair maps an agreement type to its row title. The URL is built from state for
            // that type when the row is tapped.
            listOf(
                userAgreementType to "用户协议",
                privacyPolicyAgreementType to "隐私政策",
                listingPublishRulesAgreementType to "车源发布规则",
            ).forEach { (type, title) -> SettingsRow(title, null, { openPage(state.agreementUrl(type)) }) }
        }
    }
}

/**
 * The dialogs that can cover any route: first-run privacy consent, updated agreements, app update and
 * clearing the image cache. [clearImageLoaderCaches] empties the image loader's own caches, which the
 * view model can't reach.
 */
@Composable
fun AppShellDialogs(
    state: AppUiState,
    dispatch: (AppIntent) -> Unit,
    openPage: (String) -> Unit,
    clearImageLoaderCaches: () -> Unit,
) {
    when {
        // onDismissRequest is empty here and for agreement updates, so back or an outside tap
        // leaves the dialog up, and only its buttons close it.
        state.showPrivacyAgreementDialog -> AlertDialog(
            onDismissRequest = {},
            title = { Text("个人信息保护指引") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("欢迎使用心橙车选。我们依据《用户协议》和《隐私政策》处理您的个人信息，请您在使用前仔细阅读并同意。")
                    AgreementLinks(state, openPage)
                }
            },
            confirmButton = { Button(onClick = { dispatch(AppIntent.AcceptInitialPrivacyAgreement) }, colors = orangeButton(), content = ComposableSingletonsAppKt.AgreeAndContinueLabel) },
            dismissButton = { OutlinedButton(onClick = { dispatch(AppIntent.DeclineInitialPrivacyAgreement) }, content = ComposableSingletonsAppKt.DeclineAndExitLabel) },
        )
        // The dialog names every pending agreement, joined with "和", then adds one orange link per
        // agreement that opens its contentUrl. A single accept intent covers them all, and there
        // is no dismiss button.
        state.pendingAgreementUpdates.isNotEmpty() -> AlertDialog(
            onDismissRequest = {},
            title = { Text("协议更新") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("我们更新了${state.pendingAgreementUpdates.joinToString("和") { "《${it.title}》" }}，请阅读并同意后继续使用。")
                    state.pendingAgreementUpdates.forEach { agreement ->
                        Text("《${agreement.title}》", Modifier.clickable { openPage(agreement.contentUrl) }, color = XccxOrange)
                    }
                }
            },
            confirmButton = { Button(onClick = { dispatch(AppIntent.AcceptAgreementUpdates) }, colors = orangeButton(), content = ComposableSingletonsAppKt.ReadAndAgreeLabel) },
        )
        // This branch needs both the flag and a latestRelease; with either missing, the when goes
        // on to the cache dialog check.
        state.showAppUpdateDialog && state.appUpdate?.latestRelease != null -> {
            val decision = state.appUpdate
            // The branch condition has already checked latestRelease for null before this !!.
            val release = decision.latestRelease!!
            // A forced update has no dismiss button and ignores outside taps. An optional one can
            // be dismissed only while no download is running.
            AlertDialog(
                onDismissRequest = { if (!decision.forceUpdate && !state.isDownloadingAppUpdate) dispatch(AppIntent.DismissAppUpdate) },
                title = { Text("发现新版本 v${release.versionName}") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(release.changelog)
                        if (state.isDownloadingAppUpdate) {
                            val progress = state.appUpdateDownloadProgress
                            // A null progress shows the indeterminate bar and a value shows the
                            // determinate one. For example, 0.427 reads "正在下载 42%", because toInt
                            // truncates.
                            if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                            Text(progress?.let { "正在下载 ${(it * 100).toInt()}%" } ?: "正在下载…", color = XccxMuted, fontSize = 12.sp)
                        }
                    }
                },
                confirmButton = {
                    Button(onClick = { dispatch(AppIntent.InstallUpdate) }, enabled = !state.isDownloadingAppUpdate, colors = orangeButton()) { Text("立即更新") }
                },
                dismissButton = if (decision.forceUpdate) null else {
                    { TextButton(onClick = { dispatch(AppIntent.DismissAppUpdate) }, enabled = !state.isDownloadingAppUpdate) { Text("稍后再说") } }
                },
            )
        }
        // Confirming clears the image loader's caches first, then dispatches ClearImageCache.
        state.showClearImageCacheDialog -> AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissClearImageCache) },
            title = { Text("清除缓存") },
            text = { Text("将清除已缓存的图片（${formatCacheSize(state.imageCacheSizeBytes)}），确定继续吗？") },
            confirmButton = {
                TextButton(onClick = {
                    clearImageLoaderCaches()
                    dispatch(AppIntent.ClearImageCache)
                }) { Text("清除", color = XccxOrange) }
            },
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissClearImageCache) }) { Text("取消") } },
        )
    }
}

/**
 * The user agreement and privacy policy links used by the first-run dialog.
 */
@Composable
private fun AgreementLinks(state: AppUiState, openPage: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("《用户协议》", Modifier.clickable { openPage(state.agreementUrl(userAgreementType)) }, color = XccxOrange)
        Text("《隐私政策》", Modifier.clickable { openPage(state.agreementUrl(privacyPolicyAgreementType)) }, color = XccxOrange)
    }
}

/**
 * Orange container colours for the primary buttons in these dialogs.
 */
@Composable
private fun orangeButton() = ButtonDefaults.buttonColors(containerColor = XccxOrange)

@Composable
private fun ShellTopBar(title: String, onBack: () -> Unit) {
    // The white column gives the top bar a white background on the grey canvas.
    Column(Modifier.background(Color.White)) {
        XccxTopBar(title, onBack, MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), XccxInk, XccxInk)
    }
}

@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    // Padding before background leaves a 12 dp canvas-coloured gap above each white group.
    Column(Modifier.padding(top = 12.dp).fillMaxWidth().background(Color.White)) { content() }
}

/**
 * A null value draws nothing between title and trailing, while the 8 dp spacer is always present.
 * The divider below is inset 16 dp to line up with the title.
 */
@Composable
private fun SettingsRow(title: String, value: String?, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = XccxInk, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        value?.let { Text(it, color = XccxMuted, fontSize = 13.sp) }
        Spacer(Modifier.width(8.dp))
        trailing()
    }
    HorizontalDivider(Modifier.padding(start = 16.dp), color = XccxLine)
}

// 1024-based, one decimal above bytes: 0 B, 512 B, 1.5 KB, 12.0 MB.
internal fun formatCacheSize(bytes: Long): String {
    // Below 1024, the count is printed as a whole number of bytes.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value is under 1024 or the unit is GB, so larger sizes stay in GB.
    // For example, 5,000,000,000 bytes gives 4,882,812.5 KB, then 4,768.4 MB, then 4.66 GB, shown
    // as "4.7 GB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return "%.1f %s".format(value, units[unit])
}
