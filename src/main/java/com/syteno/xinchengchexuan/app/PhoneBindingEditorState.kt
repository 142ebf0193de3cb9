/*
 * Immutable editor state for phone binding; its defaults give empty text fields, password
 * required, no send or submit running, and zero resend seconds.
 */
package com.syteno.xinchengchexuan.app

data class PhoneBindingEditorState(
    val challengeId: String = "",
    val phoneNumber: String = "",
    val verificationCode: String = "",
    val requiresPassword: Boolean = true,
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val resendSeconds: Int = 0,
)
