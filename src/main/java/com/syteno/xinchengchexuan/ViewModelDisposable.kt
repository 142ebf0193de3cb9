/*
 * Closes the view model when the Compose effect that returned this result leaves composition.
 */
package com.syteno.xinchengchexuan

import androidx.compose.runtime.DisposableEffectResult
import com.syteno.xinchengchexuan.app.XccxAppViewModel

internal class ViewModelDisposable(
    private val viewModel: XccxAppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.close()
    }
}
