/*
 * Draws the feedback history card for the list entry at a given index.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syteno.xinchengchexuan.model.MyFeedbackItem

class MyFeedbackItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a MyFeedbackItem, or this cast throws.
        val item = items[index] as MyFeedbackItem
        MyFeedbackHistoryCard(item)
    }

}
