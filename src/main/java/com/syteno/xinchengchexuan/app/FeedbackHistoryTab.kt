/*
 * Names the two tabs that the feedback-history state switches between.
 */
package com.syteno.xinchengchexuan.app

enum class FeedbackHistoryTab { FEEDBACK, REPORT }
