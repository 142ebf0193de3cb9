/*
 * Wraps the Tencent IM SDK's callback APIs as suspend functions that report errors as
 * Result.failure instead of throwing. configure must run first: login fails without the stored
 * application context, and push registration is skipped without the push key. A successful login
 * installs the conversation listener, resumes the caller, then starts push registration.
 * Conversation and history reads page through or map SDK objects into app models, and every
 * message read or sent goes through the one mapper toMessage. setConversationUpdateListener, login
 * and logout share the stored update callback and listener, so only one SDK listener is registered
 * at a time.
 */
package com.syteno.xinchengchexuan.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.qcloud.tim.push.TIMPushCallback
import com.tencent.qcloud.tim.push.TIMPushManager
import com.syteno.xinchengchexuan.model.TencentImSession
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 腾讯 IM SDK 包装器（Android 端）：登录 / Push 注册 / 列表 / 历史 / 发送。
 *
 *  - **登录**走 atomic-x（LoginStore.shared）：使用后端签发的 UserSig；
 *  - **收发**走 IMSDK V2（V2TIMManager）；
 *  - **Push 注册**在登录成功后通过 TIMPushManager 异步发起。
 *
 * 回调式 API 统一用协程封装，失败以 `Result.failure` 返回。
 *
 * 会话列表只取 C2C 会话；字段缺失时尽量用兜底值（空字符串 / `userID` / `conversationID`）。
 */
internal object TencentImClient {
  private const val logTag = "XCCX-TencentIM"

  /**
   * Null until configure receives a real Context; loginAndRegisterPush fails at once while it is
   * null.
   */
  private var applicationContext: Context? = null
  /**
   * Null means registerPushAfterLogin skips push registration and only logs a warning.
   */
  private var configuredPushKey: String? = null
  /**
   * Kept apart from the SDK listener, so logout removes the listener but leaves this callback, and
   * the next successful login installs a listener for it again.
   */
  private var conversationUpdateCallback: (() -> Unit)? = null
  /**
   * The single listener currently registered with the SDK, held so it can be removed before a
   * replacement is added.
   */
  private var conversationListener: V2TIMConversationListener? = null

  /**
   * 保存 Application Context 与 Push Key（去除首尾空白，空串视为未配置）。
   * 传入的对象不是 Context 时，Application Context 置空。
   */
  fun configure(platformContext: Any?, pushKey: String? = null) {
    // Storing the application context rather than the given one keeps this long-lived object from
    // holding an Activity.
    applicationContext = (platformContext as? Context)?.applicationContext
    // For example, "  key " becomes "key", and "   " becomes null.
    configuredPushKey = pushKey?.trim()?.takeIf { it.isNotEmpty() }
  }

  /**
   * 用后端签发的 UserSig 登录腾讯 IM。登录成功后异步发起 Push 注册（不阻塞主调用方）。
   *
   * 注意：
   *  - 缺少 Application Context 时直接返回失败。
   *  - `LoginStore.shared.login` 在 Main 调度器上调用。
   *  - 失败时把 SDK 错误码 + 错误信息透传。
   */
  suspend fun loginAndRegisterPush(session: TencentImSession): Result<Unit> {
    val appContext = applicationContext
      ?: return Result.failure(IllegalStateException("腾讯 IM 缺少 Android 上下文"))
    // Both LoginStore.login and TIMPushManager.registerPush take the app ID as an Int, so it is
    // converted once here.
    val sdkAppIdInt = session.sdkAppId.toInt()

    // The immediate variant runs at once when the caller is already on the main thread, instead of
    // dispatching again.
    return withContext(Dispatchers.Main.immediate) {
      suspendCoroutine { continuation ->
        LoginStore.shared.login(
          appContext,
          sdkAppIdInt,
          session.userId,
          session.userSig,
          object : CompletionHandler {
            override fun onSuccess() {
              val info = LoginStore.shared.loginState.loginUserInfo.value
              val loginUserId = info?.userID.orEmpty()
              Log.i(logTag, "腾讯 IM 登录成功，userId=$loginUserId，开始异步注册 Push")
              // A mismatch is only logged, and the login still counts as a success.
              if (loginUserId != session.userId) {
                Log.w(logTag, "腾讯 IM 当前用户与服务端会话不一致，sessionUserId=${session.userId}")
              }
              // 会话监听在登录成功后安装。
              installConversationListener()
              // The caller resumes before push registration starts, so push registration never
              // delays or changes the login result. Its failures are only logged.
              continuation.resume(Result.success(Unit))
              registerPushAfterLogin(appContext, sdkAppIdInt)
            }

            override fun onFailure(code: Int, desc: String) {
              continuation.resume(Result.failure(IllegalStateException("腾讯 IM 登录失败($code)：$desc")))
            }
          },
        )
      }
    }
  }

  /**
   * 把昵称 / 头像同步到腾讯 IM 账号资料。
   *
   * @param userId IM 用户 ID
   * @param nickname 用户昵称，为空或纯空白时回退为 userId
   * @param avatarUrl 用户头像 URL，为空时置为空串
   *
   * 注意：
   *  - 失败仅打印 warn 日志，不上抛。
   */
  fun setSelfProfile(userId: String, nickname: String?, avatarUrl: String?) {
    // 切到主线程调用 LoginStore.setSelfInfo
    Handler(Looper.getMainLooper()).post {
      // A blank nickname such as "  " falls back to the userId, and a null avatar becomes an empty
      // string.
      val profile = UserProfile().apply {
        this.userID = userId
        this.nickname = nickname?.trim()?.takeIf { it.isNotEmpty() } ?: userId
        this.avatarURL = avatarUrl?.trim().orEmpty()
      }
      LoginStore.shared.setSelfInfo(profile, object : CompletionHandler {
        override fun onSuccess() {
          Log.i(logTag, "腾讯 IM 用户资料同步成功，userId=$userId")
        }

        override fun onFailure(code: Int, desc: String) {
          Log.w(logTag, "腾讯 IM 用户资料同步失败($code)：$desc")
        }
      })
    }
  }

  private fun registerPushAfterLogin(context: Context, sdkAppIdInt: Int) {
    val pushKey = configuredPushKey
    // Checked again here because the key can still be null when configure was never called.
    if (pushKey.isNullOrBlank()) {
      Log.w(logTag, "腾讯 Push 注册跳过：Push Key 未配置")
      return
    }
    try {
      TIMPushManager.getInstance().registerPush(
        context,
        sdkAppIdInt,
        pushKey,
        object : TIMPushCallback<String>() {
          override fun onSuccess(registrationId: String?) {
            Log.i(logTag, "腾讯 Push 注册成功，registrationId=${registrationId.orEmpty()}")
          }

          override fun onError(code: Int, description: String?, extra: String?) {
            Log.w(logTag, "腾讯 Push 注册失败($code)：${description.orEmpty()}，extra=${extra.orEmpty()}")
          }
        },
      )
    } catch (throwable: Throwable) {
      // 异常只记录日志，不影响 IM 登录结果
      Log.e(logTag, "腾讯 Push 注册调用异常：${throwable.message.orEmpty()}", throwable)
    }
  }

  /**
   * 拉取用户的所有会话列表（V2TIM ConversationList）。
   *
   * 实现要点：
   *  - 只取 `type == V2TIMConversation.V2TIM_C2C`（一对一会话）；
   *  - 每页 100 条，循环直到 isFinished；
   *  - `lastMessage` 走 textElem → imageElem 兜底。
   */
  suspend fun getConversations(): Result<List<TencentImConversation>> = suspendCoroutine { continuation ->
    val all = mutableListOf<TencentImConversation>()
    // Each successful page adds only its C2C conversations to `all`, so a page of 100 may add
    // fewer than 100 entries. For example, 250 conversations load as pages of 100, 100 and 50, and
    // the last page reports isFinished.
    fun loadPage(seq: Long) {
      V2TIMManager.getConversationManager().getConversationList(
        seq,
        100,
        object : V2TIMValueCallback<V2TIMConversationResult> {
          override fun onSuccess(result: V2TIMConversationResult?) {
            val list = result?.conversationList.orEmpty()
            // 仅保留 C2C（一对一）会话
            val c2c = list.filter { it.type == V2TIMConversation.V2TIM_C2C }
            all += c2c.map(::toConversation)
            // A null result is treated as the end of the list, so the caller gets whatever was
            // gathered so far.
            if (result == null || result.isFinished) {
              continuation.resume(Result.success(all))
            } else {
              loadPage(result.nextSeq)
            }
          }

          override fun onError(code: Int, desc: String?) {
            // An error on any page discards the pages already gathered and fails the whole call.
            continuation.resume(Result.failure(IllegalStateException("会话列表读取失败($code)：${desc.orEmpty()}")))
          }
        },
      )
    }
    loadPage(0L)
  }

  private fun toConversation(conversation: V2TIMConversation): TencentImConversation {
    val last = conversation.lastMessage
    // Text is used first. A message with only an image shows "图片". Any other message type leaves
    // the preview null.
    val previewText = last?.textElem?.text ?: if (last?.imageElem != null) "图片" else null
    return TencentImConversation(
      userId = conversation.userID?.takeIf { it.isNotBlank() } ?: conversation.conversationID.orEmpty(),
      title = conversation.showName?.takeIf { it.isNotBlank() } ?: conversation.userID.orEmpty(),
      avatarUrl = conversation.faceUrl,
      unreadCount = conversation.unreadCount,
      preview = previewText,
    )
  }

  /**
   * 拉取与目标用户的历史消息（默认最多 30 条，含自己发的）。
   *
   * 用 `getC2CHistoryMessageList` 传 `lastMsg = null`，从最新一条开始向前取。
   */
  suspend fun getMessages(userId: String, limit: Int = 30): Result<List<TencentImMessage>> = suspendCoroutine { continuation ->
    V2TIMManager.getMessageManager().getC2CHistoryMessageList(
      userId,
      limit,
      null,
      object : V2TIMValueCallback<List<V2TIMMessage>> {
        override fun onSuccess(messages: List<V2TIMMessage>?) {
          // 读取历史后标记该 C2C 会话已读，结果忽略
          V2TIMManager.getMessageManager().markC2CMessageAsRead(
            userId,
            object : V2TIMCallback {
              override fun onSuccess() = Unit
              override fun onError(code: Int, desc: String?) = Unit
            },
          )
          // mapNotNull drops messages that toMessage cannot map, such as non-text, non-image
          // messages or images with no URL and no path.
          val mapped = messages.orEmpty().mapNotNull(::toMessage)
          continuation.resume(Result.success(mapped))
        }

        override fun onError(code: Int, desc: String?) {
          continuation.resume(Result.failure(IllegalStateException("聊天记录读取失败($code)：${desc.orEmpty()}")))
        }
      },
    )
  }

  private fun toMessage(message: V2TIMMessage): TencentImMessage? {
    // Shared builder that fills in the sender, timestamp and self flag from the outer message. A
    // null sender becomes an empty string.
    fun entry(id: String, kind: TencentImMessageType, text: String, imageUrl: String?): TencentImMessage {
      return TencentImMessage(
        id = id,
        senderId = message.sender ?: "",
        text = text,
        timestampSeconds = message.timestamp,
        isSelf = message.isSelf,
        type = kind,
        imageUrl = imageUrl,
      )
    }
    // 文本消息
    message.textElem?.text?.let { text ->
      return entry(message.msgID.orEmpty(), TencentImMessageType.TEXT, text, null)
    }
    // 图片消息：优先取非空的远程 URL，否则用本地路径加 file:// 兜底
    message.imageElem?.let { image ->
      val remoteUrl = image.imageList.orEmpty().firstOrNull { !it.url.isNullOrBlank() }?.url
      // The first image entry with a non-blank URL wins. Entries with blank URLs are skipped.
      if (!remoteUrl.isNullOrBlank()) {
        return entry(message.msgID.orEmpty(), TencentImMessageType.IMAGE, "", remoteUrl)
      }
      val localPath = image.path
      if (!localPath.isNullOrBlank()) {
        val url = if (localPath.startsWith("file://")) localPath else "file://$localPath"
        return entry(message.msgID.orEmpty(), TencentImMessageType.IMAGE, "", url)
      }
    }
    // A null result is dropped from history lists, and a send with no mappable message is reported
    // as a failure.
    return null
  }

  /**
   * 发送文本消息到目标用户。
   *
   * 返回的 `TencentImMessage.id` 直接用 V2TIM `msgID`。
   */
  suspend fun sendText(userId: String, text: String): Result<TencentImMessage> = suspendCoroutine { continuation ->
    val msg = V2TIMManager.getMessageManager().createTextMessage(text)
    // The receiver is the user ID and the group ID is empty, so the message goes one-to-one.
    // Priority 0, false and null fill the SDK's priority, online-only and offline-push arguments.
    V2TIMManager.getMessageManager().sendMessage(
      msg,
      userId,
      "",
      0,
      false,
      null,
      object : V2TIMSendCallback<V2TIMMessage> {
        override fun onProgress(progress: Int) = Unit
        override fun onSuccess(value: V2TIMMessage?) {
          val mapped = value?.let { toMessage(it) }
          // The SDK can report success while giving back a message toMessage cannot map, so that
          // case becomes a failure here.
          if (mapped == null) {
            continuation.resume(Result.failure(IllegalStateException("腾讯 IM 返回空消息")))
          } else {
            continuation.resume(Result.success(mapped))
          }
        }

        override fun onError(code: Int, desc: String?) {
          continuation.resume(Result.failure(IllegalStateException("消息发送失败($code)：${desc.orEmpty()}")))
        }
      },
    )
  }

  /**
   * 发送图片消息。入参 `localImageUrl` 是本地图片路径（可带 `file://` 前缀），去掉前缀交给腾讯 IM 上传。
   */
  suspend fun sendImage(userId: String, localImageUrl: String): Result<TencentImMessage> = suspendCoroutine { continuation ->
    val localPath = localImageUrl.removePrefix("file://")
    if (localPath.isBlank()) {
      continuation.resume(Result.failure(IllegalArgumentException("图片地址为空")))
      // resume does not leave the block, so this return stops the image message from being created
      // and sent.
      return@suspendCoroutine
    }
    val msg = V2TIMManager.getMessageManager().createImageMessage(localPath)
    V2TIMManager.getMessageManager().sendMessage(
      msg,
      userId,
      "",
      0,
      false,
      null,
      object : V2TIMSendCallback<V2TIMMessage> {
        override fun onProgress(progress: Int) = Unit
        override fun onSuccess(value: V2TIMMessage?) {
          val mapped = value?.let { toMessage(it) }
          if (mapped == null) {
            continuation.resume(Result.failure(IllegalStateException("腾讯 IM 返回空图片消息")))
          } else {
            continuation.resume(Result.success(mapped))
          }
        }

        override fun onError(code: Int, desc: String?) {
          continuation.resume(Result.failure(IllegalStateException("图片发送失败($code)：${desc.orEmpty()}")))
        }
      },
    )
  }

  /**
   * 把所有 C2C 会话逐个标记为已读。
   *
   * 内部复用 `getConversations` 拉取完整列表，再用 `markC2CMessageAsRead` 逐个清零。
   * 任意一条失败即整体 `Result.failure`，单条失败不重试。
   */
  suspend fun markAllConversationsAsRead(): Result<Unit> {
    // Conversations are marked one after another. The first failure stops the loop, and
    // conversations already marked stay read.
    val conversations = getConversations().getOrElse { return Result.failure(it) }
    for (conv in conversations) {
      markConversationAsRead(conv.userId).getOrElse { return Result.failure(it) }
    }
    return Result.success(Unit)
  }

  private suspend fun markConversationAsRead(userId: String): Result<Unit> = suspendCoroutine { continuation ->
    V2TIMManager.getMessageManager().markC2CMessageAsRead(
      userId,
      object : V2TIMCallback {
        override fun onSuccess() {
          continuation.resume(Result.success(Unit))
        }

        override fun onError(code: Int, desc: String?) {
          continuation.resume(Result.failure(IllegalStateException("标记会话已读失败($code)：${desc.orEmpty()}")))
        }
      },
    )
  }

  /**
   * Null removes the SDK listener at once. A non-null callback installs a listener right away only
   * when a user is logged in; otherwise login success installs it.
   */
  fun setConversationUpdateListener(conversationUpdateCallback: (() -> Unit)?) {
    this.conversationUpdateCallback = conversationUpdateCallback
    if (conversationUpdateCallback == null) {
      removeConversationListener()
    } else if (LoginStore.shared.loginState.loginUserInfo.value != null) {
      installConversationListener()
    }
  }

  private fun installConversationListener() {
    // With no callback stored, no listener is installed.
    val callback = conversationUpdateCallback ?: return
    val manager = V2TIMManager.getConversationManager()
    // Removing first makes sure repeated installs leave one listener, so each event reaches the
    // callback once.
    removeConversationListener()
    val listener = object : V2TIMConversationListener() {
      // New conversations, changed conversations and unread-total changes all call the same
      // no-argument callback, so the receiver has to fetch the current list again.
      override fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) = callback()
      override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) = callback()
      override fun onTotalUnreadMessageCountChanged(totalUnreadCount: Long) = callback()
    }
    conversationListener = listener
    manager.addConversationListener(listener)
  }

  private fun removeConversationListener() {
    conversationListener?.let { listener ->
      V2TIMManager.getConversationManager().removeConversationListener(listener)
    }
    conversationListener = null
  }

  /**
   * 登出腾讯 IM：仅清本机 SDK 状态，不影响后端 session。过程中的异常被忽略。
   */
  fun logout() {
    // runCatching covers only the code that runs here. The logout posted to the main thread runs
    // later, outside it.
    runCatching {
      removeConversationListener()
      // 切到主线程登出，结果忽略
      Handler(Looper.getMainLooper()).post {
        LoginStore.shared.logout(null)
      }
      // 同时注销 Push
      val typedCallback = object : TIMPushCallback<Any>() {
        override fun onSuccess(value: Any?) = Unit
        override fun onError(code: Int, description: String?, extra: Any?) = Unit
      }
      // Push registration is removed regardless of whether the IM logout has run yet, and its
      // result is ignored.
      TIMPushManager.getInstance().unRegisterPush(typedCallback)
    }
  }
}
