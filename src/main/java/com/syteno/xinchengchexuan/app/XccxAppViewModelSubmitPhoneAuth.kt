/*
 * Signs a user in or registers them with a phone number, choosing the repository call by the
 * register flag; only registration sends the challenge id and verification code. On success the
 * returned session is saved, and the state resets to the find-car home tab with an empty back
 * stack and a fresh editor. After that the account session and agreements are loaded. On failure
 * the entered fields stay and the message is shown.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.flow.update

internal suspend fun XccxAppViewModel.submitPhoneAuth(
    register: Boolean,
    editor: PhoneAuthEditorState
) {
    val result = if (register) {
        repository.registerWithPhone(
            PhoneRegisterPayload(
                challengeId = editor.challengeId,
                phoneNumber = editor.phoneNumber,
                verificationCode = editor.verificationCode,
                password = editor.password,
                platform = runtimeInfo.platformCode,
                deviceId = sessionStore.deviceId,
                agreementsAccepted = true
            )
        )
    } else {
        repository.loginWithPhone(
            PhoneLoginPayload(
                phoneNumber = editor.phoneNumber,
                password = editor.password,
                platform = runtimeInfo.platformCode,
                deviceId = sessionStore.deviceId,
                agreementsAccepted = true
            )
        )
    }
    when (result) {
        is RepositoryResult.Success -> {
            val nextSession = StoredAppSession.from(result.data)
            sessionStore.save(nextSession)
            mutableState.update {
                it.copy(
                    route = AppRoute.FindCarHome,
                    selectedTab = MainTab.FIND_CAR,
                    backStack = emptyList(),
                    phoneAuthEditor = PhoneAuthEditorState()
                )
            }
            loadAccountSession(nextSession, openCurrentMerchantWorkspace = false)
            loadAgreements()
        }
        is RepositoryResult.Failure -> {
            // Only failure resets isSubmitting, because success replaces the whole editor.
            mutableState.update {
                it.copy(phoneAuthEditor = it.phoneAuthEditor.copy(isSubmitting = false))
            }
            // For this error code the stored session is also cleared before the notice appears.
            if (result.code == "AUTH_SESSION_REPLACED") {
                sessionStore.clear()
            }
            showNotice(result.message)
        }
    }
}
