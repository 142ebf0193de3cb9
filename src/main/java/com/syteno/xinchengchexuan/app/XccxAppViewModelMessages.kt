package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Opens the signed-in account's IM session: the backend signs it, TencentImClient logs in with it
 * and the conversations are listed, then kept current by the SDK's conversation events. A guest has
 * no session; a failure stays in tencentImSession until the user reconnects.
 */
internal fun XccxAppViewModel.connectTencentIm() {
    val session = currentSession ?: return
    if (state.value.tencentImSession == LoadState.Loading) return
    mutableState.update { it.copy(tencentImSession = LoadState.Loading) }
    scope.launch {
        val imSession = when (val result = repository.getTencentImSession(session.accessToken)) {
            is RepositoryResult.Failure -> return@launch mutableState.update { it.copy(tencentImSession = result.toLoadState()) }
            is RepositoryResult.Success -> result.data
        }
        TencentImClient.setConversationUpdateListener { loadTencentImConversations() }
        TencentImClient.loginAndRegisterPush(imSession).onFailure { error ->
            return@launch mutableState.update { it.copy(tencentImSession = LoadState.Error(error.message.orEmpty(), true, null)) }
        }
        mutableState.update { it.copy(tencentImSession = LoadState.Content(imSession)) }
        // The peer's list shows the name and avatar this account has in the app.
        state.value.accountProfile?.let { TencentImClient.setSelfProfile(imSession.userId, it.nickname, it.avatarUrl) }
        loadTencentImConversations()
    }
}

internal fun XccxAppViewModel.loadTencentImConversations() {
    scope.launch {
        val result = TencentImClient.getConversations()
        mutableState.update { state ->
            state.copy(
                tencentImConversations = result.fold(
                    onSuccess = { if (it.isEmpty()) LoadState.Empty else LoadState.Content(it) },
                    onFailure = { LoadState.Error(it.message.orEmpty(), true, null) },
                ),
            )
        }
    }
}

/** Names a conversation's peer after their app profile: a user's nickname, else a merchant's name. */
internal fun XccxAppViewModel.ensureTencentImConversationProfile(userId: String) {
    if (userId.isBlank() || userId in state.value.tencentImConversationProfiles) return
    scope.launch {
        val profile = when (val user = repository.getUser(userId)) {
            is RepositoryResult.Success -> TencentImConversationProfile(userId, user.data.nickname, user.data.avatarUrl)
            is RepositoryResult.Failure -> when (val merchant = repository.getMerchant(userId)) {
                is RepositoryResult.Success -> TencentImConversationProfile(userId, merchant.data.name, merchant.data.avatarUrl)
                is RepositoryResult.Failure -> return@launch
            }
        }
        mutableState.update { it.copy(tencentImConversationProfiles = it.tencentImConversationProfiles + (userId to profile)) }
    }
}

internal fun XccxAppViewModel.markAllTencentImConversationsRead() {
    scope.launch {
        TencentImClient.markAllConversationsAsRead().onFailure { showNotice(it.message ?: "标记已读失败") }
        loadTencentImConversations()
    }
}
