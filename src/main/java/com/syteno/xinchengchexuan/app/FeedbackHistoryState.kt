/*
 * State for the feedback-history screen: the selected tab, plus separate load state, paging offset
 * and more-pages flags for feedbacks and reports.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MyFeedbackItem
import com.syteno.xinchengchexuan.model.MyReportItem

/**
 * Both lists start Idle at offset 0 with their has-more flags false, so no further page is assumed
 * before loading.
 */
data class FeedbackHistoryState(
    val tab: FeedbackHistoryTab = FeedbackHistoryTab.FEEDBACK,
    val feedbacks: LoadState<List<MyFeedbackItem>> = LoadState.Idle,
    val reports: LoadState<List<MyReportItem>> = LoadState.Idle,
    val feedbackOffset: Int = 0,
    val feedbackHasMore: Boolean = false,
    val isLoadingMoreFeedbacks: Boolean = false,
    val reportOffset: Int = 0,
    val reportHasMore: Boolean = false,
    val isLoadingMoreReports: Boolean = false,
    val isRefreshing: Boolean = false,
)
