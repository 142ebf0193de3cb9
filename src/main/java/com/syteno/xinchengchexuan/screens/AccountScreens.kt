/*
 * Builds the account screens: phone login and registration, phone binding, password setup, reset
 * and change, and account management, plus the log-out and confirmation dialogs. Each screen reads
 * one editor object from AppUiState and keeps no form state of its own. Every keystroke dispatches
 * a copy of that editor with one field changed, and every button dispatches an AppIntent, so the
 * view model decides what happens next. The private helpers give every page the same top bar with
 * a back arrow, scrolling column, text fields, SMS-code row and full-width submit button.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.app.AppRoute
import com.syteno.xinchengchexuan.app.AppUiState
import com.syteno.xinchengchexuan.app.PhoneAuthMode
import com.syteno.xinchengchexuan.app.WechatBindingAction
import com.syteno.xinchengchexuan.app.WechatLoginState
import com.syteno.xinchengchexuan.components.ComposableSingletonsAppComponents
import com.syteno.xinchengchexuan.components.XccxTopBar
import com.syteno.xinchengchexuan.design.XccxRed
import com.syteno.xinchengchexuan.design.xccxInk
import com.syteno.xinchengchexuan.design.xccxMuted
import com.syteno.xinchengchexuan.design.xccxNavy
import com.syteno.xinchengchexuan.design.xccxOrange
import com.syteno.xinchengchexuan.screens.ComposableSingletonsMainScreens as Texts

/**
 * Wraps a page in a top bar whose back arrow dispatches AppIntent.Back. Below it sits a scrolling
 * column with 20 dp side padding and 12 dp between children. verticalScroll comes before padding,
 * so the padding scrolls with the content.
 */
@Composable
private fun AccountPage(title: String, dispatch: (AppIntent) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        XccxTopBar(
            title = title,
            onBack = { dispatch(AppIntent.Back) },
            textStyle = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
            titleColor = xccxInk,
            iconColor = xccxNavy,
        )
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * A one-line outlined field whose keyboard type also decides masking: KeyboardType.Password turns
 * on the dot transformation, and every other type shows plain text.
 */
@Composable
private fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: @Composable () -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val secret = keyboardType == KeyboardType.Password
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

// A code field with its send button; the button counts down until another code may be sent.
@Composable
private fun SmsCodeRow(code: String, onCodeChange: (String) -> Unit, placeholder: @Composable () -> Unit, isSending: Boolean, resendSeconds: Int, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) lets the field take whatever width is left after the fixed 112 dp button.
        AccountField(code, onCodeChange, placeholder, KeyboardType.Number, Modifier.weight(1f))
        // The send button is enabled only while no request is in flight and the countdown is
        // exactly zero. With resendSeconds = 45 it is disabled and reads "45s 后重发"; at 0 it reads
        // "获取验证码" again.
        OutlinedButton(onClick = onSend, enabled = !isSending && resendSeconds == 0, modifier = Modifier.width(112.dp)) {
            Text(if (resendSeconds > 0) "${resendSeconds}s 后重发" else "获取验证码", fontSize = 13.sp)
        }
    }
}

@Composable
private fun AccountSubmitButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // While busy, the button is disabled and shows a wait label instead of its text.
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = xccxOrange),
    ) { Text(if (busy) "请稍候…" else text) }
}

@Composable
fun LoginScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // One screen serves both modes: editor.mode picks the title, the fields shown and the submit
    // intent.
    val editor = state.phoneAuthEditor
    val register = editor.mode == PhoneAuthMode.REGISTER
    // update sends a full PhoneAuthEditorState. Each caller copies the editor read in this
    // composition and replaces one field.
    val update = { next: com.syteno.xinchengchexuan.app.PhoneAuthEditorState -> dispatch(AppIntent.UpdatePhoneAuth(next)) }
    AccountPage(if (register) "注册账号" else "账号登录", dispatch) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two mode tabs are text buttons. The current mode is drawn in orange, and tapping
            // either tab dispatches SetPhoneAuthMode even when it is already selected.
            listOf(PhoneAuthMode.LOGIN to "密码登录", PhoneAuthMode.REGISTER to "手机号注册").forEach { (mode, label) ->
                TextButton(onClick = { dispatch(AppIntent.SetPhoneAuthMode(mode)) }) {
                    Text(label, color = if (mode == editor.mode) xccxOrange else xccxMuted, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        AccountField(editor.phoneNumber, { update(editor.copy(phoneNumber = it)) }, Texts.phonePlaceholder, KeyboardType.Phone)
        // Only registration asks for an SMS code; login uses phone and password alone.
        if (register) {
            SmsCodeRow(editor.verificationCode, { update(editor.copy(verificationCode = it)) }, Texts.codePlaceholder, editor.isSendingCode, editor.resendSeconds) {
                dispatch(AppIntent.SendPhoneRegistrationCode)
            }
        }
        AccountField(editor.password, { update(editor.copy(password = it)) }, Texts.passwordPlaceholder, KeyboardType.Password)
        AccountSubmitButton(if (register) "注册并登录" else "登录", editor.isSubmitting) {
            dispatch(if (register) AppIntent.SubmitPhoneRegistration else AppIntent.SubmitPhoneLogin)
        }
        // The password-reset link is offered only in login mode.
        if (!register) {
            TextButton(onClick = { dispatch(AppIntent.Navigate(AppRoute.PasswordReset)) }, content = Texts.forgotPasswordText)
        }
        HorizontalDivider()
        // The WeChat button stays enabled in every state, and only its label follows
        // wechatLoginState. The when is used as an expression over the enum, so a new state won't
        // compile until it gets a label.
        OutlinedButton(onClick = { dispatch(AppIntent.StartWechatLogin) }, modifier = Modifier.fillMaxWidth()) {
            Text(
                when (state.wechatLoginState) {
                    WechatLoginState.IDLE -> "微信登录"
                    WechatLoginState.AUTHORIZING -> "等待微信授权…"
                    WechatLoginState.EXCHANGING -> "正在登录…"
                },
            )
        }
    }
}

@Composable
fun PhoneBindingScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val editor = state.phoneBindingEditor
    AccountPage("绑定手机号", dispatch) {
        Text("微信登录需要绑定手机号", color = xccxMuted, fontSize = 13.sp)
        AccountField(editor.phoneNumber, { dispatch(AppIntent.UpdatePhoneBinding(editor.copy(phoneNumber = it))) }, Texts.phone11Placeholder, KeyboardType.Phone)
        SmsCodeRow(
            editor.verificationCode,
            { dispatch(AppIntent.UpdatePhoneBinding(editor.copy(verificationCode = it))) },
            Texts.code6Placeholder,
            editor.isSendingCode,
            editor.resendSeconds,
        ) { dispatch(AppIntent.SendPhoneBindingCode) }
        // Binding needs only the phone and the SMS code. The label reads "下一步" when
        // editor.requiresPassword is set and "完成绑定" otherwise, but the intent is
        // SubmitPhoneBinding either way.
        AccountSubmitButton(if (editor.requiresPassword) "下一步" else "完成绑定", editor.isSubmitting) { dispatch(AppIntent.SubmitPhoneBinding) }
    }
}

@Composable
fun PasswordSetupScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // This screen shares passwordEditor with the reset and change screens and edits only
    // newPassword and confirmPassword.
    val editor = state.passwordEditor
    AccountPage("设置密码", dispatch) {
        Text("设置登录密码后，也可使用手机号和密码登录", color = xccxMuted, fontSize = 13.sp)
        AccountField(editor.newPassword, { dispatch(AppIntent.UpdatePasswordEditor(editor.copy(newPassword = it))) }, Texts.newPasswordPlaceholder, KeyboardType.Password)
        AccountField(editor.confirmPassword, { dispatch(AppIntent.UpdatePasswordEditor(editor.copy(confirmPassword = it))) }, Texts.confirmPasswordPlaceholder, KeyboardType.Password)
        // The fields here edit passwordEditor, but the busy flag is read from phoneBindingEditor,
        // and the submit dispatched is SubmitPhoneBindingPassword.
        AccountSubmitButton("完成", state.phoneBindingEditor.isSubmitting) { dispatch(AppIntent.SubmitPhoneBindingPassword) }
    }
}

@Composable
fun PasswordResetScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // Reset fills the phone, the code and the two new-password fields of the shared
    // passwordEditor. The change screen fills currentPassword in place of phone and code.
    val editor = state.passwordEditor
    val update = { next: com.syteno.xinchengchexuan.app.PasswordEditorState -> dispatch(AppIntent.UpdatePasswordEditor(next)) }
    AccountPage("找回密码", dispatch) {
        AccountField(editor.phoneNumber, { update(editor.copy(phoneNumber = it)) }, Texts.resetPhonePlaceholder, KeyboardType.Phone)
        SmsCodeRow(editor.verificationCode, { update(editor.copy(verificationCode = it)) }, Texts.resetCodePlaceholder, editor.isSendingCode, editor.resendSeconds) {
            dispatch(AppIntent.SendPasswordResetCode)
        }
        AccountField(editor.newPassword, { update(editor.copy(newPassword = it)) }, Texts.newPasswordPlaceholder, KeyboardType.Password)
        AccountField(editor.confirmPassword, { update(editor.copy(confirmPassword = it)) }, Texts.confirmPasswordPlaceholder, KeyboardType.Password)
        AccountSubmitButton("重置密码", editor.isSubmitting) { dispatch(AppIntent.SubmitPasswordReset) }
    }
}

@Composable
fun PasswordChangeScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    val editor = state.passwordEditor
    val update = { next: com.syteno.xinchengchexuan.app.PasswordEditorState -> dispatch(AppIntent.UpdatePasswordEditor(next)) }
    AccountPage("修改密码", dispatch) {
        AccountField(editor.currentPassword, { update(editor.copy(currentPassword = it)) }, Texts.currentPasswordPlaceholder, KeyboardType.Password)
        AccountField(editor.newPassword, { update(editor.copy(newPassword = it)) }, Texts.newPasswordPlaceholder, KeyboardType.Password)
        AccountField(editor.confirmPassword, { update(editor.copy(confirmPassword = it)) }, Texts.confirmPasswordPlaceholder, KeyboardType.Password)
        AccountSubmitButton("确认修改", editor.isSubmitting) { dispatch(AppIntent.SubmitPasswordChange) }
    }
}

/**
 * A label on the left and a muted value on the right. weight(1f) on the label pushes the value to
 * the end, and an empty value leaves the right side blank.
 */
@Composable
private fun AccountRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = xccxInk, modifier = Modifier.weight(1f))
        Text(value, color = xccxMuted, fontSize = 13.sp)
    }
}

@Composable
fun AccountManagementScreen(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // accountProfile may be null; the phone and WeChat rows then read "未绑定".
    val profile = state.accountProfile
    AccountPage("账号管理", dispatch) {
        // The phone row takes taps but does nothing with them.
        AccountRow("手机号", profile?.phoneMask ?: "未绑定") {}
        HorizontalDivider()
        AccountRow("修改密码", "") { dispatch(AppIntent.Navigate(AppRoute.PasswordChange)) }
        HorizontalDivider()
        // While isUpdatingWechatBinding is set, the row reads "处理中…" whatever the profile holds.
        val wechat = when {
            state.isUpdatingWechatBinding -> "处理中…"
            else -> profile?.wechatNickname ?: "未绑定"
        }
        AccountRow("微信", wechat) { dispatch(AppIntent.RequestWechatBindingActions) }
        HorizontalDivider()
        AccountRow("注销账号", "") { dispatch(AppIntent.RequestAccountCancellation) }
    }
    // WeChat changes take two steps. This action sheet picks REBIND or UNBIND, and the confirm
    // dialog below follows. Dismissing or picking both go through dispatch.
    if (state.showWechatBindingActionDialog) {
        AlertDialog(
            onDismissRequest = { dispatch(AppIntent.DismissWechatBindingActions) },
            text = {
                Column {
                    TextButton(onClick = { dispatch(AppIntent.SelectWechatBindingAction(WechatBindingAction.REBIND)) }, content = ComposableSingletonsAppComponents.BindWechatLabel)
                    TextButton(onClick = { dispatch(AppIntent.SelectWechatBindingAction(WechatBindingAction.UNBIND)) }, content = ComposableSingletonsAppComponents.UnbindWechatLabel)
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { dispatch(AppIntent.DismissWechatBindingActions) }, content = ComposableSingletonsAppComponents.CancelLabel) },
        )
    }
    val action = state.wechatBindingAction
    // Both conditions are needed: the flag alone, with wechatBindingAction null, shows nothing.
    if (state.showWechatBindingConfirmDialog && action != null) {
        // Rebind and unbind share one ConfirmDialog, and rebind picks the title, warning text and
        // confirm label.
        val rebind = action == WechatBindingAction.REBIND
        ConfirmDialog(
            title = if (rebind) "换绑微信号" else "解绑微信号",
            text = if (rebind) "换绑需要在微信中授权新的微信号，原微信号将不能再登录此账号。" else "解绑后将不能再用此微信号登录，确定解绑吗？",
            confirm = if (rebind) "去授权" else "确定解绑",
            onConfirm = { dispatch(AppIntent.ConfirmWechatBindingAction) },
            onDismiss = { dispatch(AppIntent.DismissWechatBindingConfirm) },
        )
    }
    // While isCancellingAccount is set, the confirm label changes and taps are dropped inside
    // onConfirm, since the button itself stays enabled.
    if (state.showAccountCancellationDialog) {
        ConfirmDialog(
            title = "注销账号",
            text = "注销后将无法登录此账号，发布的内容和收藏将一并清除，确定注销吗？",
            confirm = if (state.isCancellingAccount) "正在注销…" else "确认注销",
            onConfirm = { if (!state.isCancellingAccount) dispatch(AppIntent.ConfirmAccountCancellation) },
            onDismiss = { dispatch(AppIntent.DismissAccountCancellation) },
        )
    }
}

/** The log-out confirmation, over whichever screen asked for it (Settings). */
@Composable
fun AccountLogoutDialog(state: AppUiState, dispatch: (AppIntent) -> Unit) {
    // It composes nothing unless showLogoutDialog is set, so the caller can place it
    // unconditionally.
    if (!state.showLogoutDialog) return
    // As with cancellation, a confirm tap is dropped while isLoggingOut is set.
    ConfirmDialog(
        title = "退出登录",
        text = "确定退出当前账号吗？",
        confirm = if (state.isLoggingOut) "正在退出…" else "退出登录",
        onConfirm = { if (!state.isLoggingOut) dispatch(AppIntent.ConfirmLogout) },
        onDismiss = { dispatch(AppIntent.DismissLogout) },
    )
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A shared two-button dialog with the confirm text drawn in XccxRed. The dismiss button and an
    // outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = XccxRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = xccxMuted) } },
    )
}
