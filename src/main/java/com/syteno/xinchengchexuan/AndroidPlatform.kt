/*
 * Reports the platform name as "Android" followed by the running SDK level.
 */
package com.syteno.xinchengchexuan

import android.os.Build

internal class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
