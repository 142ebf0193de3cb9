/*
 * Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore) login store, over the IM SDK
 * stand-in's in-process store: login checks the backend's userSig there, and the logged-in user's
 * profile is published as loginState.loginUserInfo.
 */
package io.trtc.tuikit.atomicxcore.api.login

import android.content.Context
import com.tencent.imsdk.v2.ImStore
import com.tencent.imsdk.v2.V2TIMCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class UserProfile {
    var userID: String = ""
    var nickname: String? = null
    var avatarURL: String? = null
}

class LoginState internal constructor() {
    internal val mutableLoginUserInfo = MutableStateFlow<UserProfile?>(null)
    val loginUserInfo: StateFlow<UserProfile?> = mutableLoginUserInfo
}

class LoginStore private constructor() {
    val loginState = LoginState()

    fun login(context: Context, sdkAppId: Int, userID: String, userSig: String, completion: CompletionHandler?) {
        ImStore.login(sdkAppId, userID, userSig, handler(completion) { publishSelf() })
    }

    fun logout(completion: CompletionHandler?) {
        ImStore.logout(handler(completion) { loginState.mutableLoginUserInfo.value = null })
    }

    fun setSelfInfo(profile: UserProfile, completion: CompletionHandler?) {
        ImStore.setSelfProfile(profile.nickname.orEmpty(), profile.avatarURL.orEmpty(), handler(completion) { publishSelf() })
    }

    private fun publishSelf() {
        loginState.mutableLoginUserInfo.value = ImStore.selfProfile()?.let { user ->
            UserProfile().apply {
                userID = user.userID
                nickname = user.nickname
                avatarURL = user.faceUrl
            }
        }
    }

    // The state is published before the caller hears of success, as callers read it right away.
    private fun handler(completion: CompletionHandler?, whenDone: () -> Unit) = object : V2TIMCallback {
        override fun onSuccess() {
            whenDone()
            completion?.onSuccess()
        }

        override fun onError(code: Int, desc: String?) {
            completion?.onFailure(code, desc.orEmpty())
        }
    }

    companion object {
        val shared = LoginStore()
    }
}
