/*
 * Wraps the view model's dispatch as a plain function object, so UI code can send intents without
 * holding the view model.
 */
package com.syteno.xinchengchexuan

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.XccxAppViewModel

internal class AppIntentDispatcher(viewModel: XccxAppViewModel) : (AppIntent) -> Unit {
    private val dispatch = viewModel::dispatch

    override fun invoke(intent: AppIntent) {
        dispatch(intent)
    }
}
