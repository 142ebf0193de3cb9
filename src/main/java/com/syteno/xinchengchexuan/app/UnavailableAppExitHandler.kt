/*
 * Satisfies AppExitHandler with an exit call that does nothing.
 */
package com.syteno.xinchengchexuan.app

object UnavailableAppExitHandler : AppExitHandler {
    override fun exit() = Unit
}
