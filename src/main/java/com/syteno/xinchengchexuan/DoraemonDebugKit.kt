/*
 * Offers an install hook that takes the Application and does nothing with it.
 */
package com.syteno.xinchengchexuan

import android.app.Application

object DoraemonDebugKit {
    fun install(application: Application) {
    }
}
