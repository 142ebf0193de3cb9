/*
 * Immutable state for a phone login or registration form; the mode starts as LOGIN, with empty
 * strings, false flags and zero resend seconds.
 */
package com.syteno.xinchengchexuan.app

data class PhoneAuthEditorState(
    val mode: PhoneAuthMode = PhoneAuthMode.LOGIN,
    val phoneNumber: String = "",
    val challengeId: String = "",
    val verificationCode: String = "",
    val password: String = "",
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val resendSeconds: Int = 0
)
