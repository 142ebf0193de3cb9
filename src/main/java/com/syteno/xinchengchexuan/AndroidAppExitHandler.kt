/*
 * Exits the app by finishing the activity and those below it that share its task affinity.
 */
package com.syteno.xinchengchexuan

import androidx.activity.ComponentActivity
import com.syteno.xinchengchexuan.app.AppExitHandler

class AndroidAppExitHandler(
    private val activity: ComponentActivity,
) : AppExitHandler {
    override fun exit() = activity.finishAffinity()
}
