/*
 * Two phone authentication modes; PhoneAuthEditorState defaults to LOGIN.
 */
package com.syteno.xinchengchexuan.app

enum class PhoneAuthMode {
    LOGIN,
    REGISTER
}
