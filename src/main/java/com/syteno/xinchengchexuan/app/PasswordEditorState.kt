/*
 * Immutable state for a password-change form, holding phone, challenge, code and three password
 * strings, two busy flags and a resend counter, all defaulting to empty, false or zero.
 */
package com.syteno.xinchengchexuan.app

data class PasswordEditorState(
    val phoneNumber: String = "",
    val challengeId: String = "",
    val verificationCode: String = "",
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val resendSeconds: Int = 0
)
