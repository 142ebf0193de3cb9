/*
 * Renders one row of the chat message list in Compose and the bubble, avatar and status marker
 * that make up that row. MessageItem reads the list config and the list view model from
 * composition locals. It then chooses one of three results: an empty box, a bare renderer row, or
 * a full row with time header, checkbox, avatar/nickname column and bubble arranged by the
 * configured alignment. MessageContent shapes and colours the bubble and passes tap, long-press
 * and rendered callbacks to the message renderer through LocalInteractionHandler. The view model
 * receives each action, such as opening, downloading, playing, retrying or toggling selection.
 * withResolvedSelf recomputes isSelf from the current user ID first, so the side, bubble colour
 * and tail follow the actual sender.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AlertDialog
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarSize
import io.trtc.tuikit.atomicx.basecomponent.config.MessageAlignment
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.MergedMessageDetailActivity
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.DefaultMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.AsrTextBubble
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageCheckBox
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.TranslationBubble
import io.trtc.tuikit.atomicx.messagelist.utils.FileUtils
import io.trtc.tuikit.atomicx.messagelist.utils.senderDisplayName
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import java.util.Locale

/**
 * Draws the message at position index. index is used only to ask the view model about aggregation
 * with neighbouring messages and about the time header, so it must be the message's position in
 * the view model's list.
 */
@Composable
fun MessageItem(
    modifier: Modifier = Modifier,
    index: Int,
    message: MessageInfo,
    onUserLongPress: (String) -> Unit = {},
    onUserClick: (String) -> Unit,
) {
    val theme = LocalTheme.current
    val colors = theme.colors
    val messageListConfig = LocalMessageListConfig.current
    val context = LocalContext.current
    val viewModel = LocalMessageListViewModel.current

    // Both flows are collected as state, so entering or leaving multi-select mode and every
    // selection change recompose the row.
    val isMultiSelectMode by viewModel.isMultiSelectMode.collectAsState()
    val selectedMessages by viewModel.selectedMessages.collectAsState()

    // Aggregation with the previous message shrinks the top padding. Aggregation with the next
    // message shrinks the bottom padding, hides the nickname, swaps the avatar for a spacer and
    // rounds off the bubble's tail.
    val checkPreviousMessageIsAggregation = viewModel.checkPreviousMessageIsAggregation(index)
    val checkNextMessageIsAggregation = viewModel.checkNextMessageIsAggregation(index)
    // The time header is drawn only when this string is non-empty and isShowTimeMessage is on.
    val messageTime = viewModel.getMessageTimeString(index)

    // displayedMessage drives side, avatar, bubble colour and status. The raw message is still
    // used for type checks, tap actions, renderer lookup and selection. Example: sender
    // "c2c_alice" with current user "alice" gives isSelf = true.
    val displayedMessage = message.withResolvedSelf(viewModel.currentUserID)
    val isSelf = displayedMessage.isSelf
    val isShowRightAvatar = messageListConfig.isShowRightAvatar
    val isShowRightNickname = messageListConfig.isShowRightNickname
    val isShowLeftAvatar = messageListConfig.isShowLeftAvatar
    val isShowLeftNickname = messageListConfig.isShowLeftNickname
    val isShowTimeMessage = messageListConfig.isShowTimeMessage
    val isShowTimeInBubble = messageListConfig.isShowTimeInBubble
    val isShowSystemMessage = messageListConfig.isShowSystemMessage
    val isShowUnsupportMessage = messageListConfig.isShowUnsupportMessage
    val cellSpacing = messageListConfig.cellSpacing
    val avatarSpacing = messageListConfig.avatarSpacing

    // The renderer is chosen from the raw message. Its renderConfig decides below whether the row
    // gets meta (avatar, time, status) and whether the default bubble background is drawn.
    val messageRenderer = MessageRendererRegistry.getRenderer(message)

    // 根据消息渲染配置应用不同的样式
    val messageRenderConfig = messageRenderer.renderConfig

    // Everything below, including the renderer's Render, reads the render config and the audio
    // playing state from these locals.
    CompositionLocalProvider(
        LocalMessageRenderConfig provides messageRenderConfig,
        LocalAudioPlayingState provides viewModel.audioPlayingState,
    ) {
        // With system messages turned off, a SYSTEM message yields an empty Box and none of the
        // row layout.
        if (!isShowSystemMessage && message.messageType == MessageType.SYSTEM) {
            Box {}
            return@CompositionLocalProvider
        }

        // When unsupported messages are turned off, any message resolved to DefaultMessageRenderer
        // is replaced by an empty Box.
        if (!isShowUnsupportMessage && messageRenderer is DefaultMessageRenderer) {
            Box {}
            return@CompositionLocalProvider
        }

        // These pick the right-side flags for own messages and the left-side flags for others,
        // independent of the list alignment. isShowAvatarOrNickname decides whether the user
        // column and its spacer are placed at all.
        val showAvatar = if (isSelf) isShowRightAvatar else isShowLeftAvatar
        val showNickname = if (isSelf) isShowRightNickname else isShowLeftNickname
        val isShowAvatarOrNickname = (isSelf && (isShowRightAvatar || isShowRightNickname)) ||
                (!isSelf && (isShowLeftAvatar || isShowLeftNickname))
        // Example: with cellSpacing 8.dp, an aggregated previous message gives top 2.dp, otherwise
        // 8.dp; the same rule applies to the bottom with the next message.
        val topPadding = if (checkPreviousMessageIsAggregation) 2.dp else cellSpacing
        val bottomPadding = if (checkNextMessageIsAggregation) 2.dp else cellSpacing
        // The time header subtracts the row padding from this value. Example: topPadding 2.dp
        // gives the header 18.dp top padding, so the text sits 20.dp below the row's top edge.
        val messageTimePadding = 20.dp
        // LEFT and RIGHT force every message to one side. Any other alignment puts own messages at
        // the end and others at the start.
        val arrangement = when (messageListConfig.alignment) {
            MessageAlignment.LEFT -> Arrangement.Start
            MessageAlignment.RIGHT -> Arrangement.End
            else -> if (isSelf) Arrangement.End else Arrangement.Start
        }
        // Without message meta, the renderer draws the message alone in a full-width row with
        // 10.dp vertical padding. That row has no time header, avatar, status, checkbox or
        // selection overlay.
        if (!messageRenderConfig.showMessageMeta) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                messageRenderer.Render(message)
            }

            return@CompositionLocalProvider
        }

        // leftUser aligns the avatar/nickname column to the start when the column sits on the
        // left, and to the end otherwise. It uses the same rule as the arrangement above.
        val userInfoContent: @Composable () -> Unit = {
            val leftUser = when (messageListConfig.alignment) {
                MessageAlignment.LEFT -> true
                MessageAlignment.RIGHT -> false
                else -> !isSelf
            }
            UserInfoColumn(displayedMessage, showAvatar, showNickname, checkNextMessageIsAggregation, leftUser,
                            onUserLongPress,
                { onUserClick(displayedMessage.sender.userID) })
        }
        val spacerContent: @Composable () -> Unit = {
            Spacer(modifier = Modifier.width(avatarSpacing))
        }
        // Bubble plus its auxiliary content, stacked in a column aligned to the bubble's side.
        val messageItem: @Composable () -> Unit = {
            val isRightAligned = when (messageListConfig.alignment) {
                MessageAlignment.LEFT -> false
                MessageAlignment.RIGHT -> true
                else -> isSelf
            }
            val alignment = when (messageListConfig.alignment) {
                MessageAlignment.LEFT -> Alignment.Start
                MessageAlignment.RIGHT -> Alignment.End
                else -> if (isSelf) Alignment.End else Alignment.Start
            }

            Column(
                horizontalAlignment = alignment
            ) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                ) {
                    if (isRightAligned) MessageStatusContent(message = displayedMessage)

                    // Long press opens the action dialog for the resolved message. onTap and
                    // onRendered reach the renderer through InteractionHandler in MessageContent.
                    MessageContent(
                        message = displayedMessage,
                        isAggregation = checkNextMessageIsAggregation,
                        onLongPress = { viewModel.showLongPressActionDialog(displayedMessage) },
                        onTap = {
                            if (message.messageType == MessageType.MERGED) {
                                // Tap dispatch by type: merged messages open a detail screen, and
                                // files, videos, sounds and images go to their handlers. Any other
                                // type does nothing on tap.
                                MergedMessageDetailActivity.start(context, message)
                            } else if (message.messageType == MessageType.FILE) {
                                // A file with a non-empty local path is opened directly. Otherwise
                                // the file is downloaded.
                                val filePath = message.messageBody?.filePath
                                val fileName = message.messageBody?.fileName
                                if (!filePath.isNullOrEmpty()) {
                                    FileUtils.openFile(context, filePath, fileName)
                                } else {
                                    viewModel.downloadFile(message)
                                }
                            } else if (message.messageType == MessageType.VIDEO) {
                                viewModel.downloadOrShowVideo(context, message)
                            } else if (message.messageType == MessageType.SOUND) {
                                viewModel.playAudioMessage(message)
                            } else if (message.messageType == MessageType.IMAGE) {
                                viewModel.showImage(context, message)
                            }
                        },
                        onRendered = {
                            if (message.messageType == MessageType.VIDEO) {
                                // onRendered starts the media fetch each bubble needs to show its
                                // preview: a video snapshot, an image thumbnail or the sound file.
                                viewModel.downloadVideoSnapShot(message)
                            } else if (message.messageType == MessageType.IMAGE) {
                                viewModel.downloadThumbImage(message)
                            } else if (message.messageType == MessageType.SOUND) {
                                viewModel.downloadSound(message)
                            }
                        }
                    )

                    if (!isRightAligned) MessageStatusContent(message = displayedMessage)
                }

                // ASR 文本气泡（音频消息）
                if (message.messageType == MessageType.SOUND) {
                    // The ASR bubble shows while recognition is in progress, or when text exists
                    // and the user has not hidden it. A null msgID is looked up as the
                    // empty-string key.
                    val processingIds by viewModel.processingAuxiliaryTextMessageIds.collectAsState()
                    val hiddenIds by viewModel.hiddenAuxiliaryTextMessageIds.collectAsState()
                    val messageId = message.msgID ?: ""
                    val isProcessing = processingIds.contains(messageId)
                    val isHidden = hiddenIds.contains(messageId)
                    val asrText = message.messageBody?.asrText
                    val shouldShowAsr = isProcessing || (!asrText.isNullOrEmpty() && !isHidden)

                    if (shouldShowAsr) {
                        // Expansion state is local to this composition and starts collapsed each
                        // time the bubble enters composition.
                        var isAsrExpanded by remember { mutableStateOf(false) }

                        AsrTextBubble(
                            isSelf = isSelf,
                            isProcessing = isProcessing,
                            targetText = asrText,
                            isExpanded = isAsrExpanded,
                            onExpand = { isAsrExpanded = true },
                            onCollapse = { isAsrExpanded = false },
                            onHide = { viewModel.hideAsrText(displayedMessage) },
                            onForward = { viewModel.forwardAsrText(displayedMessage) },
                            onCopy = { viewModel.copyAsrText(displayedMessage, context) }
                        )
                    }
                }

                // 翻译文本气泡（仅文本消息）
                if (message.messageType == MessageType.TEXT) {
                    // Same processing/hidden rules as the ASR bubble, but keyed on translatedText.
                    val processingIds by viewModel.processingAuxiliaryTextMessageIds.collectAsState()
                    val hiddenIds by viewModel.hiddenAuxiliaryTextMessageIds.collectAsState()
                    val messageId = message.msgID ?: ""
                    val isProcessing = processingIds.contains(messageId)
                    val isHidden = hiddenIds.contains(messageId)
                    val translatedText = message.messageBody?.translatedText
                    val shouldShowTranslation = isProcessing || (!translatedText.isNullOrEmpty() && !isHidden)

                    if (shouldShowTranslation) {
                        var isTranslationExpanded by remember { mutableStateOf(false) }

                        // The bubble shows the view model's display text, not translatedText as
                        // stored.
                        val displayText = viewModel.getTranslatedDisplayText(message)

                        TranslationBubble(
                            isSelf = isSelf,
                            isProcessing = isProcessing,
                            targetText = displayText,
                            isExpanded = isTranslationExpanded,
                            onExpand = { isTranslationExpanded = true },
                            onCollapse = { isTranslationExpanded = false },
                            onHide = { viewModel.hideTranslation(displayedMessage) },
                            onForward = { viewModel.forwardTranslatedText(displayedMessage) },
                            onCopy = { viewModel.copyTranslatedText(displayedMessage, context) }
                        )
                    }
                }

                // A violating message gets an error-coloured note under its bubble.
                if (message.status == MessageStatus.VIOLATION) {
                    Text(
                        text = stringResource(id = R.string.message_list_violation_received),
                        fontSize = 12.sp,
                        color = colors.textColorError
                    )
                }
            }
        }

        Box(modifier = modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = topPadding, bottom = bottomPadding)
            ) {
                if (!messageTime.isNullOrEmpty() && isShowTimeMessage) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = messageTimePadding - topPadding,
                                bottom = messageTimePadding - bottomPadding
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = messageTime,
                            fontSize = 14.sp,
                            fontWeight = FontWeight(400),
                            color = colors.textColorSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // The checkbox reflects selection by checking whether selectedMessages
                    // contains this raw message. Tapping is handled by the overlay, not by the
                    // checkbox.
                    if (isMultiSelectMode) {
                        MessageCheckBox(
                            modifier = Modifier.align(Alignment.CenterVertically),
                            checked = selectedMessages.contains(message)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),

                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Child order sets the visual order inside the row. In LEFT the user
                        // column comes first, in RIGHT it comes last, and in TWO_SIDED the side
                        // depends on isSelf.
                        when (messageListConfig.alignment) {
                            MessageAlignment.LEFT -> {
                                if (isShowAvatarOrNickname) {
                                    userInfoContent()
                                    spacerContent()
                                }
                                messageItem()
                            }

                            MessageAlignment.RIGHT -> {
                                messageItem()
                                if (isShowAvatarOrNickname) {
                                    spacerContent()
                                    userInfoContent()
                                }
                            }

                            MessageAlignment.TWO_SIDED -> {
                                if (isSelf) {
                                    messageItem()
                                    if (isShowAvatarOrNickname) {
                                        spacerContent()
                                        userInfoContent()
                                    }
                                } else {
                                    if (isShowAvatarOrNickname) {
                                        userInfoContent()
                                        spacerContent()
                                    }
                                    messageItem()
                                }
                            }
                        }
                    }
                }
            }
            // In multi-select mode, a transparent box on top of the row takes its taps and toggles
            // selection. The bubble and avatar gestures therefore do not respond while selecting.
            if (isMultiSelectMode) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable{ viewModel.toggleMessageSelection(message) }
                )
            }
        }
    }
}

/**
 * Avatar with tap and long-press handling. For an aggregated message it draws a 32.dp spacer
 * instead, which keeps grouped bubbles in line with the one that shows the avatar.
 */
@Composable
fun MessageAvatar(
    message: MessageInfo,
    isAggregation: Boolean = false,
    onLongPress: (String) -> Unit = {},
    onClick: () -> Unit
) {
    val faceUrl = message.rawMessage?.faceUrl
    val senderName = message.senderDisplayName
    // The avatar fallback text is the first character of the display name, upper-cased with
    // Locale.ROOT. An empty name gives "".
    val avatarName = senderName.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: ""

    val userID = message.sender.userID ?: ""

    Box {
        if (isAggregation) {
            Spacer(modifier = Modifier.size(32.dp))
        } else {
            Box {
                Avatar(
                    imageUrl = faceUrl,
                    content = avatarName,
                    size = AvatarSize.S
                )
                // The handler is remembered per userID and callbacks, and pointerInput is keyed on
                // it, so gesture detection restarts with fresh lambdas when any of these change.
                val pressHandler = remember(userID, onLongPress, onClick) {
                    PointerInputEventHandler {
                        detectTapGestures(
                            onLongPress = { onLongPress(userID) },
                            onTap = { onClick() }
                        )
                    }
                }
                // A box sized to the avatar lays over it and catches tap and long press for it.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(userID, pressHandler)
                )
            }
        }
    }
}

/**
 * Draws the bubble: shape, background, width limit and the renderer inside. The caller's tap,
 * long-press and rendered callbacks reach the renderer via LocalInteractionHandler.
 */
@Composable
fun MessageContent(
    message: MessageInfo,
    isAggregation: Boolean = false,
    enableGesture: Boolean = true,
    onLongPress: () -> Unit = {},
    onTap: () -> Unit = {},
    onRendered: () -> Unit = {}
) {
    val messageListConfig = LocalMessageListConfig.current
    val colors = LocalTheme.current.colors
    val context = LocalContext.current
    val renderConfig = LocalMessageRenderConfig.current

    val cornerRadius = 16.dp
    val tailRadius = 1.dp

    // The bottom corner on the sender's side gets a 1.dp tail. Example: TWO_SIDED, own message,
    // not aggregated gives bottomEnd 1.dp and bottomStart 16.dp. When the next message aggregates,
    // all four corners are 16.dp.
    val bottomStartRadius = if (isAggregation) {
        cornerRadius
    } else {
        when (messageListConfig.alignment) {
            MessageAlignment.LEFT -> tailRadius
            MessageAlignment.RIGHT -> cornerRadius
            else -> if (message.isSelf) cornerRadius else tailRadius
        }
    }
    val bottomEndRadius = if (isAggregation) {
        cornerRadius
    } else {
        when (messageListConfig.alignment) {
            MessageAlignment.LEFT -> cornerRadius
            MessageAlignment.RIGHT -> tailRadius
            else -> if (message.isSelf) tailRadius else cornerRadius
        }
    }
    val shape = RoundedCornerShape(
        topStart = cornerRadius,
        topEnd = cornerRadius,
        bottomEnd = bottomEndRadius,
        bottomStart = bottomStartRadius
    )

    // At bubble level only long press is detected, and only when enableGesture is true; otherwise
    // the handler detects nothing. Taps are left to the renderer, which gets onTap through
    // InteractionHandler.
    val pressHandler = remember(enableGesture, onLongPress) {
        PointerInputEventHandler {
            if (enableGesture) {
                detectTapGestures(
                    onLongPress = { onLongPress() }
                )
            }
        }
    }

    val messageId = message.msgID ?: ""

    // When the renderer opts out of the default bubble, the background is transparent and
    // rectangular. The highlight is keyed by msgID, or by "" when it is null.
    BoxWithConstraints(
        modifier = Modifier
            .pointerInput(message, pressHandler)
            .clip(shape)
            .highlightBackground(
                color = if (renderConfig.useDefaultBubble) {
                    if (message.isSelf) colors.bgColorBubbleOwn else colors.bgColorBubbleReciprocal
                } else {
                    Colors.Transparent
                },
                highlightKey = messageId,
                shape = if (renderConfig.useDefaultBubble) shape else RectangleShape,
            )
    ) {
        // Content may take at most 90% of the width offered to the bubble. Example: 300.dp
        // available gives a 270.dp cap.
        val maxContentWidth = maxWidth * 0.9f
        Box(
            modifier = Modifier.widthIn(max = maxContentWidth),
        ) {
            CompositionLocalProvider(
                LocalInteractionHandler provides InteractionHandler(
                    onRendered = onRendered,
                    onTap = onTap,
                    onLongPress = onLongPress
                )
            ) {
                // The renderer is looked up again from the message passed in, which in MessageItem
                // is the resolved copy.
                MessageRendererRegistry.getRenderer(message).Render(message)
            }
        }
    }
}

/**
 * Status marker beside the bubble: an error badge for failed or violating messages, a spinner
 * while sending, and nothing otherwise. It gets its view model through viewModel() and the
 * activity through LocalActivity, which retry needs.
 */
@Composable
fun MessageStatusContent(message: MessageInfo, modifier: Modifier = Modifier) {
    val colors = LocalTheme.current.colors
    val viewModel = viewModel<MessageListViewModel>()
    val context = LocalActivity.current

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        when (message.status) {
            // Both statuses show the "!" badge, but only SEND_FAIL opens the resend dialog on
            // click.
            MessageStatus.SEND_FAIL, MessageStatus.VIOLATION -> {
                // Dialog visibility lives in this branch's composition and starts hidden.
                var showResendDialog by remember { mutableStateOf(false) }

                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clickable {
                            if (message.status == MessageStatus.SEND_FAIL) {
                                showResendDialog = true
                            }
                        }
                ) {
                    Text(
                        text = "!",
                        modifier = Modifier
                            .size(14.dp)
                            .background(colors.textColorError, RoundedCornerShape(8.dp))
                            .padding(horizontal = 5.dp)
                            .clip(CircleShape)
                            .wrapContentSize(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight(600),
                        color = colors.textColorButton,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }

                // The dialog is always composed, and showResendDialog controls whether it is visible.
                // Confirm, dismiss and cancel are the only exits.
                AlertDialog(
                    isVisible = showResendDialog,
                    message = stringResource(id = R.string.messaeg_list_resend_tips),
                    onConfirm = { viewModel.retrySendMessage(context, message) },
                    onDismiss = { showResendDialog = false },
                    onCancel = { showResendDialog = false }
                )
            }

            // Small progress spinner while the message is still being sent.
            MessageStatus.SENDING -> {
                Box(modifier = Modifier.padding(6.dp)) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 1.5.dp,
                        color = colors.textColorAntiSecondary
                    )
                }
            }

            else -> Unit
        }
    }
}

/**
 * Both IDs are trimmed and lose a leading "c2c_" before comparing. If either becomes empty, the
 * message is returned unchanged. A copy is made only when the resolved flag differs. Example:
 * current " c2c_bob" and sender "bob" resolve to isSelf = true.
 */
fun MessageInfo.withResolvedSelf(currentUserID: String?): MessageInfo {
    val normalizedCurrentUserID = currentUserID?.trim()?.removePrefix("c2c_").orEmpty()
    if (normalizedCurrentUserID.isEmpty()) return this
    val normalizedSenderID = sender.userID.trim().removePrefix("c2c_")
    if (normalizedSenderID.isEmpty()) return this
    val resolvedIsSelf = normalizedSenderID == normalizedCurrentUserID
    return if (resolvedIsSelf == isSelf) this else copy(isSelf = resolvedIsSelf)
}

/**
 * Avatar/nickname column beside the bubble. When the next message aggregates, the nickname is
 * hidden and MessageAvatar draws a spacer, so only the last message of a group shows the avatar.
 */
@Composable
private fun UserInfoColumn(
    message: MessageInfo,
    isShowAvatar: Boolean,
    isShowNickname: Boolean,
    nextMessageIsAggregation: Boolean,
    isStart: Boolean,
    onUserLongPress: (String) -> Unit = {},
    onUserClick: () -> Unit
) {
    val colors = LocalTheme.current.colors
    val userID = message.sender.userID ?: ""

    // The remembered interaction source with indication = null gives the nickname click and
    // long-click without a ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (isStart) Alignment.Start else Alignment.End
    ) {
        if (isShowNickname && !nextMessageIsAggregation) Text(
            modifier = Modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onUserClick() },
                onLongClick = { onUserLongPress(userID) }
            ),
            text = message.senderDisplayName,
            color = colors.textColorSecondary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The aggregation flag is passed positionally as isAggregation. Long press reports the
        // sender's userID, or "" when it is null.
        if (isShowAvatar) MessageAvatar(message,
            nextMessageIsAggregation,
            onLongPress = { onUserLongPress(userID) },
            onClick = { onUserClick() })
    }
}
