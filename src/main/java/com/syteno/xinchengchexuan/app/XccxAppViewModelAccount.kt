/*
 * Handles the account intents by updating mutableState at once and launching repository calls in
 * the view model's scope. Each submit or send step first checks a busy flag and the required
 * fields, sets the busy flag, then launches the call. The result either clears the flag and shows
 * a notice or moves the app on. The three SMS senders share sendSmsCode, which also runs the
 * resend countdown. Sign-ins from phone binding and WeChat all end in completeSignIn, and logout,
 * account cancellation and AUTH_ failures end in endSession. endSession nulls currentSession,
 * which makes a pending loadCurrentAccount drop its result.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// How long the send-code button waits before another SMS may be asked for.
private const val smsResendSeconds = 60

/**
 * Account intents: phone and WeChat sign-in, phone binding, passwords, WeChat binding, log out and
 * account cancellation.
 */
internal fun XccxAppViewModel.dispatchAccount(intent: AppIntent) {
    // Any intent not listed here falls to the else branch and is ignored, so this function is safe
    // to call with any intent.
    when (intent) {
        is AppIntent.SetPhoneAuthMode -> mutableState.update { it.copy(phoneAuthEditor = it.phoneAuthEditor.copy(mode = intent.mode)) }
        is AppIntent.UpdatePhoneAuth -> mutableState.update { it.copy(phoneAuthEditor = intent.value) }
        // Login and registration share one form. The register flag only adds the challenge and
        // code checks.
        AppIntent.SubmitPhoneLogin -> submitPhoneAuthForm(register = false)
        AppIntent.SubmitPhoneRegistration -> submitPhoneAuthForm(register = true)
        // Both intents send the registration code for the phone auth editor.
        AppIntent.SendPhoneRegistrationCode, AppIntent.RequestSmsCode -> sendPhoneRegistrationCode()
        AppIntent.StartWechatLogin -> startWechatLogin()
        // Forces the WeChat login state back to IDLE whatever stage it was in.
        AppIntent.ResetWechatLoginState -> mutableState.update { it.copy(wechatLoginState = WechatLoginState.IDLE) }
        is AppIntent.UpdatePhoneBinding -> mutableState.update { it.copy(phoneBindingEditor = intent.value) }
        AppIntent.SendPhoneBindingCode -> sendPhoneBindingCode()
        AppIntent.SubmitPhoneBinding -> submitPhoneBinding(withPassword = false)
        AppIntent.SubmitPhoneBindingPassword -> submitPhoneBinding(withPassword = true)
        is AppIntent.UpdatePasswordEditor -> mutableState.update { it.copy(passwordEditor = intent.value) }
        AppIntent.SendPasswordResetCode -> sendPasswordResetCode()
        AppIntent.SubmitPasswordReset -> submitPasswordReset()
        AppIntent.SubmitPasswordChange -> submitPasswordChange()
        AppIntent.RequestWechatBindingActions -> mutableState.update { it.copy(showWechatBindingActionDialog = true) }
        is AppIntent.SelectWechatBindingAction -> mutableState.update {
            // A single update closes the picker, remembers the chosen action and opens the confirm
            // dialog. confirmWechatBindingAction later reads the stored action.
            it.copy(showWechatBindingActionDialog = false, wechatBindingAction = intent.action, showWechatBindingConfirmDialog = true)
        }
        AppIntent.DismissWechatBindingActions -> mutableState.update { it.copy(showWechatBindingActionDialog = false) }
        // Dropping the stored action makes a later ConfirmWechatBindingAction do nothing, because
        // that function returns on a null action.
        AppIntent.DismissWechatBindingConfirm -> mutableState.update { it.copy(showWechatBindingConfirmDialog = false, wechatBindingAction = null) }
        AppIntent.ConfirmWechatBindingAction -> confirmWechatBindingAction()
        AppIntent.RequestLogout -> mutableState.update { it.copy(showLogoutDialog = true) }
        AppIntent.DismissLogout -> mutableState.update { it.copy(showLogoutDialog = false) }
        AppIntent.ConfirmLogout -> logout()
        AppIntent.RequestAccountCancellation -> mutableState.update { it.copy(showAccountCancellationDialog = true) }
        AppIntent.DismissAccountCancellation -> mutableState.update { it.copy(showAccountCancellationDialog = false) }
        AppIntent.ConfirmAccountCancellation -> cancelAccount()
        else -> Unit
    }
}

// The first blank field's message, or null when all are filled; checked before any call.
private fun firstBlank(vararg fields: Pair<String, String>): String? = fields.firstOrNull { it.first.isBlank() }?.second

/**
 * Checks the form, marks it as submitting, and hands the call to submitPhoneAuth.
 */
private fun XccxAppViewModel.submitPhoneAuthForm(register: Boolean) {
    // The editor is read once, and the launched call uses this same snapshot even if the fields
    // change afterwards.
    val editor = state.value.phoneAuthEditor
    // Ignores repeat taps while a submission is running.
    if (editor.isSubmitting) return
    // Checks run in order: phone, then for registration the challenge id and the code, then the
    // password. For example, a registration with the phone filled, no code requested and the
    // password blank reports "请先获取验证码" first.
    val missing = firstBlank(editor.phoneNumber to "请输入手机号")
        ?: (if (register) firstBlank(editor.challengeId to "请先获取验证码", editor.verificationCode to "请输入验证码") else null)
        ?: firstBlank(editor.password to "请输入密码")
    if (missing != null) {
        showNotice(missing)
        return
    }
    // The flag is set before launching, so a second tap arriving before the coroutine starts is
    // already blocked.
    mutableState.update { it.copy(phoneAuthEditor = it.phoneAuthEditor.copy(isSubmitting = true)) }
    scope.launch { submitPhoneAuth(register, editor) }
}

/**
 * Sends one SMS code: [send] makes the call, [sending] flags the editor while it runs, [sent]
 * stores what the server answered and [seconds] drives the resend countdown.
 */
private fun <T> XccxAppViewModel.sendSmsCode(
    phoneNumber: String,
    sending: (AppUiState, Boolean) -> AppUiState,
    seconds: (AppUiState, Int) -> AppUiState,
    send: suspend () -> RepositoryResult<T>,
    sent: (AppUiState, T) -> AppUiState,
) {
    // A blank number only shows a notice. The sending flag is not set, so the user can retry at
    // once.
    if (phoneNumber.isBlank()) {
        showNotice("请输入手机号")
        return
    }
    // The sending flag goes on before the call, so the caller's isSendingCode guard blocks double
    // taps.
    mutableState.update { sending(it, true) }
    scope.launch {
        // The send call runs inside the view model's scope, off the caller's thread.
        when (val result = send()) {
            is RepositoryResult.Failure -> {
                // On failure the flag is cleared and no countdown starts, so a new code can be
                // asked for right away.
                mutableState.update { sending(it, false) }
                showNotice(result.message)
            }
            is RepositoryResult.Success -> {
                // The server's answer is stored and the sending flag is cleared in one update, so
                // the editor never shows the answer while still sending.
                mutableState.update { sending(sent(it, result.data), false) }
                showNotice("验证码已发送")
                // Counts 60, 59, ... 0 with one second between steps and no wait after 0.
                // resendSeconds therefore reaches 0 about 60 s after success, and that is when the
                // callers' resend guard opens again.
                for (left in smsResendSeconds downTo 0) {
                    mutableState.update { seconds(it, left) }
                    if (left > 0) delay(1_000)
                }
            }
        }
    }
}

private fun XccxAppViewModel.sendPhoneRegistrationCode() {
    val editor = state.value.phoneAuthEditor
    // A code already on its way, or a countdown still running, blocks another send.
    if (editor.isSendingCode || editor.resendSeconds > 0) return
    sendSmsCode(
        editor.phoneNumber,
        sending = { s, on -> s.copy(phoneAuthEditor = s.phoneAuthEditor.copy(isSendingCode = on)) },
        seconds = { s, n -> s.copy(phoneAuthEditor = s.phoneAuthEditor.copy(resendSeconds = n)) },
        send = { repository.sendPhoneRegistrationCode(PhoneRegisterCodePayload(editor.phoneNumber.trim())) },
        sent = { s, response -> s.copy(phoneAuthEditor = s.phoneAuthEditor.copy(challengeId = response.challengeId)) },
    )
}

private fun XccxAppViewModel.sendPhoneBindingCode() {
    val editor = state.value.phoneBindingEditor
    // Same guard as the registration code, applied to the binding editor's own flags.
    if (editor.isSendingCode || editor.resendSeconds > 0) return
    sendSmsCode(
        editor.phoneNumber,
        sending = { s, on -> s.copy(phoneBindingEditor = s.phoneBindingEditor.copy(isSendingCode = on)) },
        seconds = { s, n -> s.copy(phoneBindingEditor = s.phoneBindingEditor.copy(resendSeconds = n)) },
        send = { repository.sendPhoneBindingCode(SendPhoneBindingCodePayload(editor.challengeId, editor.phoneNumber.trim())) },
        sent = { s, response -> s.copy(phoneBindingEditor = s.phoneBindingEditor.copy(requiresPassword = response.requiresPassword)) },
    )
}

private fun XccxAppViewModel.sendPasswordResetCode() {
    val editor = state.value.passwordEditor
    // Same guard, applied to the password editor's flags.
    if (editor.isSendingCode || editor.resendSeconds > 0) return
    sendSmsCode(
        editor.phoneNumber,
        sending = { s, on -> s.copy(passwordEditor = s.passwordEditor.copy(isSendingCode = on)) },
        seconds = { s, n -> s.copy(passwordEditor = s.passwordEditor.copy(resendSeconds = n)) },
        send = { repository.sendPhonePasswordResetCode(PhonePasswordResetCodePayload(editor.phoneNumber.trim())) },
        sent = { s, response -> s.copy(passwordEditor = s.passwordEditor.copy(challengeId = response.challengeId)) },
    )
}

/**
 * Saves the new session and lands on the find-car tab with an empty back stack, as the phone login
 * does, then loads the account.
 */
private fun XccxAppViewModel.completeSignIn(tokenPair: AppTokenPair) {
    // The session built from the token pair is saved to the store before the state changes.
    val session = StoredAppSession.from(tokenPair)
    sessionStore.save(session)
    // One update clears the three account editors and the WeChat state and resets navigation, so a
    // completed sign-in leaves no half-filled form behind.
    mutableState.update {
        it.copy(
            route = AppRoute.FindCarHome,
            selectedTab = MainTab.FIND_CAR,
            backStack = emptyList(),
            wechatLoginState = WechatLoginState.IDLE,
            phoneAuthEditor = PhoneAuthEditorState(),
            phoneBindingEditor = PhoneBindingEditorState(),
            passwordEditor = PasswordEditorState(),
        )
    }
    // The account load gets the same session object that was just saved, and does not open the
    // merchant workspace.
    loadAccountSession(session, openCurrentMerchantWorkspace = false)
    loadAgreements()
}

// Launcher callbacks may arrive on any thread; the work goes back to the view model's scope.
private fun XccxAppViewModel.requestWechatAuthorization(onFailure: (String) -> Unit, onAuthorized: suspend (String) -> Unit) {
    // Both callbacks relaunch into the view model's scope, so the suspend onAuthorized body runs
    // as a coroutine there.
    wechatLoginLauncher.requestAuthorization(object : WechatAuthorizationCallback {
        override fun onAuthorized(result: WechatAuthorizationResult) {
            scope.launch { onAuthorized(result.authorizationCode) }
        }

        override fun onFailure(message: String) {
            scope.launch { onFailure(message) }
        }
    })
}

/**
 * Every WeChat exchange states the agreements as accepted and sends this platform's code and the
 * stored device id.
 */
private fun XccxAppViewModel.wechatPayload(authorizationCode: String) =
    WechatLoginPayload(authorizationCode, runtimeInfo.platformCode, sessionStore.deviceId, agreementsAccepted = true)

/**
 * IDLE → AUTHORIZING (WeChat app) → EXCHANGING (backend). A known WeChat account signs in; a new one
 * gets a challenge and goes on to bind a phone.
 */
private fun XccxAppViewModel.startWechatLogin() {
    // A new start is ignored only while a code is being exchanged. During AUTHORIZING, a new
    // request goes to the launcher.
    if (state.value.wechatLoginState == WechatLoginState.EXCHANGING) return
    mutableState.update { it.copy(wechatLoginState = WechatLoginState.AUTHORIZING) }
    requestWechatAuthorization(
        onFailure = { message ->
            mutableState.update { it.copy(wechatLoginState = WechatLoginState.IDLE) }
            showNotice(message)
        },
    ) { code ->
        mutableState.update { it.copy(wechatLoginState = WechatLoginState.EXCHANGING) }
        // The exchange runs inside the launched callback, after the state has moved to EXCHANGING.
        when (val result = repository.loginWithWechat(wechatPayload(code))) {
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(wechatLoginState = WechatLoginState.IDLE) }
                showNotice(result.message)
            }
            is RepositoryResult.Success -> {
                val tokenPair = result.data.tokenPair
                // Signing in directly needs both conditions: the server does not ask for phone
                // binding, and it sent a token pair. Any other answer goes to phone binding, with
                // the challenge id kept in a fresh editor.
                if (!result.data.requiresPhoneBinding && tokenPair != null) {
                    completeSignIn(tokenPair)
                } else {
                    mutableState.update {
                        it.copy(
                            wechatLoginState = WechatLoginState.IDLE,
                            phoneBindingEditor = PhoneBindingEditorState(challengeId = result.data.challengeId.orEmpty()),
                        )
                    }
                    // Navigation comes after the state update, so the binding screen opens on the
                    // fresh editor that holds the challenge id.
                    navigate(AppRoute.PhoneBinding)
                }
            }
        }
    }
}

/**
 * A phone that needs a password (a new account) goes on to PasswordSetup first; the binding is
 * completed from there with the password.
 */
private fun XccxAppViewModel.submitPhoneBinding(withPassword: Boolean) {
    // The binding editor and the password editor are both read once, and the launched call uses
    // these snapshots.
    val editor = state.value.phoneBindingEditor
    val passwords = state.value.passwordEditor
    if (editor.isSubmitting) return
    // The phone number and the code are always required, and with a password both password fields
    // are required too. The first blank field in that order is reported.
    val missing = firstBlank(editor.phoneNumber to "请输入手机号", editor.verificationCode to "请输入验证码")
        ?: if (withPassword) firstBlank(passwords.newPassword to "请输入密码", passwords.confirmPassword to "请再次输入密码") else null
    if (missing != null) {
        showNotice(missing)
        return
    }
    // A first submit on a number that needs a password only clears the password editor and opens
    // PasswordSetup. No request is sent.
    if (!withPassword && editor.requiresPassword) {
        mutableState.update { it.copy(passwordEditor = PasswordEditorState()) }
        navigate(AppRoute.PasswordSetup)
        return
    }
    // The passwords are compared only after all fields are filled, so a blank field is reported
    // before a mismatch.
    if (withPassword && passwords.newPassword != passwords.confirmPassword) {
        showNotice("两次输入的密码不一致")
        return
    }
    mutableState.update { it.copy(phoneBindingEditor = it.phoneBindingEditor.copy(isSubmitting = true)) }
    scope.launch {
        val result = repository.completePhoneBinding(
            CompletePhoneBindingPayload(
                challengeId = editor.challengeId,
                phoneNumber = editor.phoneNumber.trim(),
                verificationCode = editor.verificationCode.trim(),
                password = if (withPassword) passwords.newPassword else "",
                platform = runtimeInfo.platformCode,
                deviceId = sessionStore.deviceId,
            ),
        )
        // Success carries the token pair for the new session, and completeSignIn clears the
        // binding editor along with the others.
        when (result) {
            is RepositoryResult.Success -> completeSignIn(result.data)
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(phoneBindingEditor = it.phoneBindingEditor.copy(isSubmitting = false)) }
                showNotice(result.message)
            }
        }
    }
}

/**
 * Returns true only when the editor is idle, every required field is filled, and the two new
 * passwords match. Any other case shows a notice, except a busy editor, which fails silently.
 */
private fun XccxAppViewModel.checkedNewPassword(editor: PasswordEditorState, vararg first: Pair<String, String>): Boolean {
    // The caller's fields are checked before the new-password fields. For a change with the
    // current password blank, "请输入当前密码" is shown even if the new passwords differ.
    val missing = firstBlank(*first, editor.newPassword to "请输入新密码", editor.confirmPassword to "请再次输入新密码")
    when {
        editor.isSubmitting -> return false
        missing != null -> showNotice(missing)
        editor.newPassword != editor.confirmPassword -> showNotice("两次输入的新密码不一致")
        else -> return true
    }
    return false
}

private fun XccxAppViewModel.submitPasswordReset() {
    val editor = state.value.passwordEditor
    // A reset needs the phone, the challenge id from sendPasswordResetCode and the code, plus the
    // new password entered twice.
    if (!checkedNewPassword(editor, editor.phoneNumber to "请输入手机号", editor.challengeId to "请先获取验证码", editor.verificationCode to "请输入验证码")) return
    runPasswordUpdate("密码已重置，请使用新密码登录") {
        repository.resetPhonePassword(
            PhonePasswordResetPayload(editor.challengeId, editor.phoneNumber.trim(), editor.verificationCode.trim(), editor.newPassword),
        )
    }
}

private fun XccxAppViewModel.submitPasswordChange() {
    val editor = state.value.passwordEditor
    val session = currentSession
    // A password change is refused without a session, and no call is made.
    if (session == null) {
        showNotice("请先登录")
        return
    }
    if (!checkedNewPassword(editor, editor.currentPassword to "请输入当前密码")) return
    runPasswordUpdate("密码已修改") {
        repository.changePhonePassword(session.accessToken, PhonePasswordChangePayload(editor.currentPassword, editor.newPassword))
    }
}

// Success clears the editor and leaves the screen; failure keeps what was typed.
private fun XccxAppViewModel.runPasswordUpdate(doneMessage: String, call: suspend () -> RepositoryResult<Unit>) {
    // The submitting flag is set before launching, and checkedNewPassword rejects taps while it is
    // set.
    mutableState.update { it.copy(passwordEditor = it.passwordEditor.copy(isSubmitting = true)) }
    scope.launch {
        when (val result = call()) {
            is RepositoryResult.Success -> {
                // The whole password editor is reset, including the phone number, the challenge
                // and the countdown.
                mutableState.update { it.copy(passwordEditor = PasswordEditorState()) }
                // Leaves the screen before the notice, so the notice appears over the previous
                // screen.
                navigateBackImmediately()
                showNotice(doneMessage)
            }
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(passwordEditor = it.passwordEditor.copy(isSubmitting = false)) }
                // An AUTH_ failure signs the user out when a session exists, and the error notice
                // is still shown afterwards.
                endSessionOnAuthFailure(result)
                showNotice(result.message)
            }
        }
    }
}

private fun XccxAppViewModel.confirmWechatBindingAction() {
    // Both a session and a chosen action are needed. Without either, the function returns and
    // changes nothing.
    val session = currentSession
    val action = state.value.wechatBindingAction
    if (session == null || action == null) return
    // The confirm dialog closes and the busy flag goes on before any call or authorization starts.
    mutableState.update { it.copy(showWechatBindingConfirmDialog = false, isUpdatingWechatBinding = true) }
    // Both actions finish here. The flags and the stored action are cleared whatever the outcome,
    // success refreshes the profile, and an AUTH_ failure ends the session.
    val finish: suspend (RepositoryResult<Unit>) -> Unit = { result ->
        mutableState.update { it.copy(isUpdatingWechatBinding = false, wechatBindingAction = null) }
        when (result) {
            is RepositoryResult.Success -> {
                showNotice(if (action == WechatBindingAction.REBIND) "微信已换绑" else "微信已解绑")
                refreshAccountProfile()
            }
            is RepositoryResult.Failure -> {
                endSessionOnAuthFailure(result)
                showNotice(result.message)
            }
        }
    }
    when (action) {
        // Unbinding needs no WeChat authorization, only the current access token.
        WechatBindingAction.UNBIND -> scope.launch { finish(repository.unbindWechat(session.accessToken)) }
        // Rebinding needs a fresh authorization from the WeChat account to bind.
        WechatBindingAction.REBIND -> requestWechatAuthorization(
            onFailure = { message ->
                mutableState.update { it.copy(isUpdatingWechatBinding = false, wechatBindingAction = null) }
                showNotice(message)
            },
        ) { code -> finish(repository.rebindWechat(session.accessToken, wechatPayload(code))) }
    }
}

private fun XccxAppViewModel.logout() {
    val session = currentSession
    // A logout already running blocks another. The session is captured before this check but is
    // used only when the logout goes ahead.
    if (state.value.isLoggingOut) return
    mutableState.update { it.copy(isLoggingOut = true) }
    scope.launch {
        // The device signs out even when the server can't be told; that session then just lapses.
        session?.let { repository.logoutAppSession(it.accessToken) }
        // The local sign-out happens after the call returns, whatever the call's outcome.
        endSession(leaveToFindCar = true)
        showNotice("已退出登录")
    }
}

private fun XccxAppViewModel.cancelAccount() {
    // Without a session, nothing changes, and the cancellation dialog stays as it was.
    val session = currentSession ?: return
    if (state.value.isCancellingAccount) return
    mutableState.update { it.copy(isCancellingAccount = true) }
    scope.launch {
        when (val result = repository.requestAccountCancellation(session.accessToken)) {
            is RepositoryResult.Success -> {
                endSession(leaveToFindCar = true)
                showNotice("账号已注销")
            }
            is RepositoryResult.Failure -> {
                // A failure closes the dialog as well as clearing the busy flag, so the user has
                // to request cancellation again.
                mutableState.update { it.copy(isCancellingAccount = false, showAccountCancellationDialog = false) }
                endSessionOnAuthFailure(result)
                showNotice(result.message)
            }
        }
    }
}

/**
 * Back to guest: the stored session goes (the device id stays), IM is logged out and the account's
 * state is dropped.
 */
internal fun XccxAppViewModel.endSession(leaveToFindCar: Boolean) {
    // Clears the stored session, and AppSessionStore keeps deviceId across this.
    sessionStore.clear()
    // The post and listing drafts on the device are this account's too (a post draft carries its server id).
    runtimeInfo.clearDrafts()
    // Signs out of IM before dropping the IM state below.
    TencentImClient.logout()
    // With currentSession nulled, a loadCurrentAccount still running sees a different session and
    // drops its result.
    currentSession = null
    // One update resets every account-owned field, so no screen sees a partly cleared account.
    mutableState.update {
        val cleared = it.copy(
            accountProfile = null,
            showLogoutDialog = false,
            isLoggingOut = false,
            showAccountCancellationDialog = false,
            isCancellingAccount = false,
            showWechatBindingActionDialog = false,
            showWechatBindingConfirmDialog = false,
            tencentImSession = LoadState.Idle,
            tencentImConversations = LoadState.Idle,
            // The business data and cost statistics are this merchant's: the next one starts from the default range.
            merchantStats = LoadState.Idle, merchantListingStats = LoadState.Idle, merchantStatsRange = "month",
            merchantStatsCustomStartDate = "", merchantStatsCustomEndDate = "", businessDataScrollIndex = 0, businessDataScrollOffset = 0,
            merchantCostStatistics = LoadState.Idle, merchantCostStatsRange = "month", merchantCostStatsCustomStartDate = "", merchantCostStatsCustomEndDate = "",
            // So are the listings and my posts searches, the VIN lookup and the points and membership pages.
            merchantListings = LoadState.Idle, merchantPendingListings = LoadState.Idle, merchantListingQuery = "", merchantListingsOffset = 0, merchantListingsHasMore = false, myPostsQuery = "",
            acquisitionEditor = AcquisitionEditorState(), merchantGrowth = LoadState.Idle, merchantPointsLedger = LoadState.Idle,
            merchantPointsLedgerNextCursor = null, merchantPointsLedgerHasMore = false, merchantMembership = LoadState.Idle,
            postEditor = PostEditorState(), isPostEditorDirty = false, listingEditor = ListingEditorState(), savedListingDraft = null, isListingEditorDirty = false,
        )
        // leaveToFindCar also resets navigation to the find-car tab. Without it, the current route
        // and back stack stay, which is how the AUTH_ paths sign out.
        if (leaveToFindCar) cleared.copy(route = AppRoute.FindCarHome, selectedTab = MainTab.FIND_CAR, backStack = emptyList()) else cleared
    }
}

/**
 * An AUTH_ answer to a signed-in call means the session is gone for good (replaced on another
 * device, or a refresh that failed), so the user is signed out.
 */
internal fun XccxAppViewModel.endSessionOnAuthFailure(failure: RepositoryResult.Failure) {
    // Acts on any code starting with AUTH_, and only while signed in. When no session exists, such
    // a failure changes nothing here.
    if (failure.code.startsWith("AUTH_") && currentSession != null) endSession(leaveToFindCar = false)
}

/**
 * Checks the session against the backend and keeps the account with it for the next launch (the
 * Me tab's refreshAccountProfile shows it). The call may refresh the token pair, so the stored
 * session is re-read; an AUTH_ answer signs the user out.
 */
internal fun XccxAppViewModel.loadCurrentAccount(session: StoredAppSession) {
    // The work is launched into the view model's scope, and this function returns at once.
    scope.launch {
        val user = repository.getCurrentUser(session.accessToken)
        // If the session ended or was replaced during the call, the result belongs to a stale
        // session and is dropped.
        if (currentSession !== session) return@launch
        if (user is RepositoryResult.Failure) {
            // Only AUTH_ failures sign out and show a notice. Other failures keep the session and
            // stay silent.
            if (user.code.startsWith("AUTH_")) {
                endSession(leaveToFindCar = false)
                showNotice(user.message)
            }
            return@launch
        }
        // Failure returned above, so the only case left here is Success.
        val profile = (user as RepositoryResult.Success).data
        // The token in the store is used rather than the one passed in. If the store is empty by
        // now, the load stops.
        val latest = sessionStore.read() ?: return@launch
        // A failed merchant-status call gives null, and the snapshot then records isMerchant as
        // false.
        val merchant = (repository.getCurrentMerchantStatus(latest.accessToken) as? RepositoryResult.Success)?.data
        // The identity check runs again, because the session may have ended during the merchant
        // call.
        if (currentSession !== session) return@launch
        // The copy keeps the latest tokens from the store and replaces only the account snapshot.
        val next = latest.copy(
            accountSnapshot = StoredAccountSnapshot(
                nickname = profile.nickname,
                avatarUrl = profile.avatarUrl,
                bio = profile.bio,
                isMerchant = merchant?.merchantId != null,
                salespersonId = profile.salespersonId,
                wechatNickname = profile.wechatNickname,
                phoneMask = profile.phoneMask,
            ),
        )
        sessionStore.save(next)
        // currentSession becomes the new object, so any load still holding the old one will stop
        // at its identity check.
        currentSession = next
    }
}
