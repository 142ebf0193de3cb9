/*
 * Draws the help-and-feedback form, the two-tab feedback and report history, and the system
 * notification list. None of these screens keeps its own data: each reads AppUiState and turns
 * every tap or edit into an AppIntent passed to dispatch. The form never edits text or images
 * directly. It dispatches a copy of state.feedbackEditor with one field changed, and the change
 * appears only after the new state comes back. The history screen works out its paging flags from
 * the selected tab and restarts its scroll collector whenever those flags change. History cards
 * and notification rows show only the first ten characters of each timestamp.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.FeedbackHistoryTab
import com.syteno.xinchengchexuan.app.LoadState
import com.syteno.xinchengchexuan.app.maximumFeedbackImageCount
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.design.XccxCanvas
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange
import com.syteno.xinchengchexuan.design.XccxOrangeSoft
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.model.AppNotification
import com.syteno.xinchengchexuan.model.MyFeedbackItem
import com.syteno.xinchengchexuan.model.MyReportItem

/**
 * These labels are also the stored type values. A chip is selected only when editor.type equals
 * its label exactly, so a type not in this list leaves every chip unselected.
 */
private val feedbackTypes = listOf("功能异常", "产品建议", "内容问题", "其他")

/** Type, description and up to three screenshots, each uploaded as soon as it is picked. */
@Composable
fun HelpFeedbackScreen(state: AppUiState, dispatch: (AppIntent) -> Unit, imageLoader: ImageLoader) {
    // Every callback below copies this snapshot with one field changed. Two edits dispatched
    // before the next recomposition would both start from the same snapshot.
    val editor = state.feedbackEditor
    Column(Modifier.fillMaxSize().background(XccxCanvas).verticalScroll(rememberScrollState())) {
        ProfileTopBar("帮助与反馈", dispatch)
        Column(profileCardModifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("反馈类型", color = XccxMuted, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                feedbackTypes.forEach { type ->
                    FilterChip(
                        selected = editor.type == type,
                        onClick = { dispatch(AppIntent.UpdateFeedbackEditor(editor.copy(type = type))) },
                        label = { Text(type) },
                    )
                }
            }
            // The field shows editor.content as its value, so typed text appears only once the
            // dispatched editor is stored and the screen recomposes.
            OutlinedTextField(
                editor.content, { dispatch(AppIntent.UpdateFeedbackEditor(editor.copy(content = it))) }, Modifier.fillMaxWidth(),
                placeholder = { Text("请描述你遇到的问题或建议") }, minLines = 4,
            )
            // The counter shows the current image count against the cap. For example, two picked
            // images show 2 over maximumFeedbackImageCount.
            Text("截图（${editor.images.size}/$maximumFeedbackImageCount）", color = XccxMuted, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                editor.images.forEach { image ->
                    Box(contentAlignment = Alignment.Center) {
                        XccxNetworkImage(
                            image.localPreviewUrl, imageLoader,
                            Modifier.size(72.dp).clip(RoundedCornerShape(XccxRadius.card)).background(XccxCanvas), ContentScale.Crop, "反馈截图",
                        )
                        // A non-null uploadedUrl shows 已上传. Otherwise the badge shows the upload
                        // percentage, and a null progress counts as 0, so progress 40 shows "40%".
                        Text(
                            image.uploadedUrl?.let { "已上传" } ?: "${image.uploadProgress ?: 0}%",
                            Modifier.background(XccxOrangeSoft).padding(horizontal = 3.dp), color = XccxOrange, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The add button is removed once the count reaches the cap, so the picker intent
                // cannot be sent from here when the list is full.
                if (editor.images.size < maximumFeedbackImageCount) {
                    OutlinedButton(onClick = { dispatch(AppIntent.SelectFeedbackImagesFromPhotoLibrary) }) { Text("添加截图") }
                }
            }
        }
        // The button is disabled and relabelled while isSubmitting is true, which keeps repeated
        // taps from sending a second SubmitFeedback.
        Button(
            onClick = { dispatch(AppIntent.SubmitFeedback) }, enabled = !editor.isSubmitting,
            modifier = Modifier.fillMaxWidth().padding(14.dp), colors = ButtonDefaults.buttonColors(containerColor = XccxOrange),
        ) { Text(if (editor.isSubmitting) "提交中…" else "提交反馈") }
        TextButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.MyFeedback)) }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text("查看我的反馈记录", color = XccxMuted)
        }
    }
}

/**
 * Three statuses map to 已处理 and one to 处理中. Any other string, including an empty one, falls
 * through to 待处理.
 */
private fun feedbackStatusLabel(status: String): String =
    when (status) {
        "replied", "handled", "resolved" -> "已处理"
        "processing" -> "处理中"
        else -> "待处理"
    }

/** Feedback and report history in two tabs; one load-more intent pages the shown tab. */
@Composable
fun MyFeedbackScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val history = state.feedbackHistory
    val listState = rememberLazyListState()
    Column(Modifier.fillMaxSize().background(XccxCanvas)) {
        ProfileTopBar("我的反馈与举报", dispatch)
        // The selected index is the enum ordinal, so the declaration order of FeedbackHistoryTab
        // must match the order of the two Tab calls below: FEEDBACK first, then REPORT.
        TabRow(selectedTabIndex = history.tab.ordinal) {
            Tab(history.tab == FeedbackHistoryTab.FEEDBACK, { dispatch(AppIntent.SelectMyFeedbackTab(FeedbackHistoryTab.FEEDBACK)) }, text = { Text("反馈记录") })
            Tab(history.tab == FeedbackHistoryTab.REPORT, { dispatch(AppIntent.SelectMyFeedbackTab(FeedbackHistoryTab.REPORT)) }, text = { Text("举报记录") })
        }
        // weight(1f) gives the list all the height left below the top bar and tab row.
        LazyColumn(Modifier.weight(1f), listState) {
            if (history.tab == FeedbackHistoryTab.FEEDBACK) {
                // Rows are keyed by feedbackId so they keep their identity as pages are appended.
                // LazyColumn requires these keys to be unique across the whole list.
                profileListState(history.feedbacks, "还没有反馈记录", "在帮助与反馈里提交的问题会显示在这里") { items ->
                    val content = MyFeedbackItemContent(items)
                    items(items.size, key = { items[it].feedbackId }) { index -> content(this, index) }
                }
            } else {
                profileListState(history.reports, "还没有举报记录", "你举报的内容及处理结果会显示在这里") { items ->
                    val content = MyReportItemContent(items)
                    items(items.size, key = { items[it].reportId }) { index -> content(this, index) }
                }
            }
        }
    }
    // Both flags come from whichever tab is shown, so the collector below only ever pages the
    // visible list.
    val hasMore = if (history.tab == FeedbackHistoryTab.FEEDBACK) history.feedbackHasMore else history.reportHasMore
    val loadingMore = if (history.tab == FeedbackHistoryTab.FEEDBACK) history.isLoadingMoreFeedbacks else history.isLoadingMoreReports
    // The collector captures hasMore and loadingMore by value. Keying the effect on them restarts
    // it with fresh values each time either one changes.
    LaunchedEffect(listState, hasMore, loadingMore) {
        // This emits the index of the last visible row, or -1 when nothing is laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(MyFeedbackLoadMoreCollector(hasMore, loadingMore, listState, dispatch))
    }
}

@Composable
private fun HistoryCard(title: String, status: String, body: String, createdAt: String, reply: String?, repliedAt: String?) {
    // This one layout serves both feedback and report items. The callers map their own fields onto
    // title, body and the reply slots.
    Column(profileCardModifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row {
            Text(title, Modifier.weight(1f), color = XccxInk, fontWeight = FontWeight.SemiBold)
            Text(feedbackStatusLabel(status), color = XccxOrange, style = MaterialTheme.typography.labelMedium)
        }
        Text(body, color = XccxInk, style = MaterialTheme.typography.bodySmall)
        // Only the leading ten characters are kept, and a shorter string is shown whole.
        Text(createdAt.take(10), color = XccxMuted, style = MaterialTheme.typography.labelSmall)
        // The reply block appears only when reply is non-null. Its bracketed date is added only
        // when repliedAt is also non-null.
        reply?.let {
            Text(
                "平台回复：$it" + (repliedAt?.let { at -> "（${at.take(10)}）" } ?: ""),
                Modifier.fillMaxWidth().background(XccxCanvas, RoundedCornerShape(XccxRadius.small)).padding(8.dp),
                color = XccxMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The feedback type becomes the card title and the problem description becomes the body.
 */
@Composable
internal fun MyFeedbackHistoryCard(item: MyFeedbackItem) =
    HistoryCard(item.feedbackType, item.status, item.problemDescription, item.createdAt, item.replyContent, item.repliedAt)

/**
 * Nulls are dropped before the reason and description are joined with " · ". If both are null the
 * body is empty. handledAt fills the reply-date slot.
 */
@Composable
internal fun MyReportHistoryCard(item: MyReportItem) =
    HistoryCard(
        "举报：${item.objectTitle}", item.status, listOfNotNull(item.reason, item.description).joinToString(" · "),
        item.createdAt, item.replyContent, item.handledAt,
    )

/**
 * The system notifications, newest first, for the Messages tab: a tap marks one read and the header
 * marks them all.
 */
@Composable
fun SystemNotificationList(state: AppUiState, dispatch: (AppIntent) -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(modifier.background(XccxCanvas)) {
        // The header is the first list item, so it scrolls away with the notifications.
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("系统通知", Modifier.weight(1f), color = XccxInk, style = MaterialTheme.typography.titleSmall)
                // The mark-all intent is sent whether or not any notification is unread.
                TextButton(onClick = { dispatch(AppIntent.MarkAllNotificationsRead) }) { Text("全部已读", color = XccxOrange) }
            }
        }
        // Rows are keyed by notificationId, and each id must be unique within the list.
        profileListState(state.notifications, "暂无系统通知", "审核结果和平台消息会在这里通知你") { items ->
            items(items.size, key = { items[it].notificationId }) { index -> NotificationRow(items[index], dispatch) }
        }
    }
}

@Composable
private fun NotificationRow(notification: AppNotification, dispatch: (AppIntent) -> Unit) {
    // The click handler sits before padding, so the whole padded card is tappable. The handler is
    // built from dispatch and this notification.
    Row(profileCardModifier.clickable(onClick = NotificationMarkReadAction(dispatch, notification)).padding(14.dp)) {
        // The dot is orange for an unread notification. Once read, it takes the canvas colour and
        // blends into the background.
        Box(Modifier.padding(top = 6.dp, end = 8.dp).size(8.dp).clip(CircleShape).background(if (notification.isRead) XccxCanvas else XccxOrange))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(notification.title, color = if (notification.isRead) XccxMuted else XccxInk, fontWeight = FontWeight.SemiBold)
            Text(notification.summary, color = XccxMuted, style = MaterialTheme.typography.bodySmall)
            // The whole if-expression is the right operand of +, so the read or unread suffix
            // always follows the trimmed date.
            Text(notification.createdAt.take(10) + if (notification.isRead) " · 已读" else " · 未读", color = XccxMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
