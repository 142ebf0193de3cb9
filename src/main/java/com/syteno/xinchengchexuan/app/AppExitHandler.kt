/*
 * Single-method contract the app calls to exit.
 */
package com.syteno.xinchengchexuan.app

interface AppExitHandler {
    fun exit()
}
