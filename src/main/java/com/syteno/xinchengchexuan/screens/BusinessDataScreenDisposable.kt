/*
 * Saves the business-data list's scroll position when a disposable effect ends, by dispatching it
 * as an app intent.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import com.syteno.xinchengchexuan.app.AppIntent

class BusinessDataScreenDisposable(
    private val dispatch: (AppIntent) -> Unit,
    private val listState: LazyListState
) : DisposableEffectResult {
    override fun dispose() {
        // Reads index and offset at dispose time, so the latest position is saved.
        dispatch(
            AppIntent.SaveBusinessDataScrollPosition(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset
            )
        )
    }
}
