/*
 * Shows the messages contained in a merged message: a scaffold with a title bar and a lazy list
 * whose rows come from the MergedMessageDetailViewModel provided through
 * LocalMergedMessageDetailViewModel. Each row looks up a renderer in MessageRendererRegistry and
 * provides its renderConfig to descendants. From that config the row either draws a nickname and
 * avatar column next to a bubble, draws the renderer output alone, or draws an empty box for
 * system and hidden unsupported messages. Inside the bubble, an InteractionHandler sends download
 * requests to the merged view model and open requests to the message list view model, or to
 * another detail activity for nested merged messages.
 */
package io.trtc.tuikit.atomicx.messagelist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar as BasicAvatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.AvatarSize
import io.trtc.tuikit.atomicx.basecomponent.config.MessageAlignment
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.InteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.LocalMessageListConfig
import io.trtc.tuikit.atomicx.messagelist.ui.LocalMessageListViewModel
import io.trtc.tuikit.atomicx.messagelist.ui.LocalMessageRenderConfig
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRendererRegistry
import io.trtc.tuikit.atomicx.messagelist.ui.highlightBackground
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.DefaultMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.utils.FileUtils
import io.trtc.tuikit.atomicx.messagelist.utils.senderDisplayName
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MergedMessageDetailViewModel
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import java.util.Locale

/**
 * There is no default value, so reading .current outside a provider throws IllegalStateException
 * via error(); MergedMessageList and MessageContent both read it, so any screen composing them
 * must wrap them in a provider first.
 */
val LocalMergedMessageDetailViewModel = compositionLocalOf<MergedMessageDetailViewModel> {
    error("No ViewModel provided")
}

/**
 * The message argument only supplies the bar title; list rows come from the view model, and the
 * Scaffold content padding is passed on so the list starts below the top bar.
 */
@Composable
fun MergedMessageDetailScreen(
    message: MessageInfo,
    onBack: () -> Unit
) {
    val colors = LocalTheme.current.colors

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgColorOperate)
            .systemBarsPadding(),
        topBar = {
            MergedMessageTopBar(message, onBack = onBack)
        },
        content = {
            MergedMessageList(
                modifier = Modifier.padding(it)
            )
        }
    )
}

/**
 * The 56dp fixed height holds both the 16dp-padded row and the 1dp divider beneath it.
 */
@Composable
fun MergedMessageTopBar(message: MessageInfo, onBack: () -> Unit) {
    val colors = LocalTheme.current.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colors.bgColorOperate)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.contact_list_back),
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onBack),
                tint = colors.textColorLink
            )

            // Center Title
            Spacer(Modifier.weight(1f))
            // If messageBody, mergedMessage or title is null, the localized fallback string is
            // used; a non-null title is shown unchanged.
            val title = message.messageBody?.mergedMessage?.title
                ?: stringResource(R.string.message_list_merge_message)
            Text(
                text = title,
                color = colors.textColorPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.W600,
                maxLines = 1
            )
            // This spacer has the same weight as the one before the title, so the title stays
            // centred between the 24dp back icon and the 24dp spacer that follows.
            Spacer(Modifier.weight(1f))

            // Spacer for symmetry
            Spacer(modifier = Modifier.size(24.dp))
        }
        HorizontalDivider(thickness = 1.dp, color = colors.strokeColorSecondary)
    }
}

@Composable
fun MergedMessageList(
    modifier: Modifier = Modifier
) {
    val colors = LocalTheme.current.colors
    val model = LocalMergedMessageDetailViewModel.current
    // collectAsState subscribes to the view model's list flow, so each new emission recomposes the
    // LazyColumn with the new items.
    val state = model.messageList.collectAsState()
    Column(
        modifier = modifier
            .background(colors.bgColorOperate)
            .padding(horizontal = 0.dp, vertical = 12.dp)
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .weight(1F)
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Keys come from msgID with !!, so every item must have a non-null msgID, and IDs must
            // be unique because LazyColumn rejects duplicate keys.
            itemsIndexed(
                items = state.value,
                key = { index, item -> item.msgID!! },
            ) { index, item ->
                MessageItem(item)
            }
        }
    }
}

/**
 * Draws one row in one of three ways: an empty box, a meta layout with avatar, nickname and
 * bubble, or the renderer drawing the whole row itself.
 */
@Composable
fun MessageItem(
    message: MessageInfo,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTheme.current.colors
    val protocol = LocalMessageListConfig.current
    val isSelf = message.isSelf
    val isShowRightNickname = protocol.isShowRightNickname
    val isShowLeftNickname = protocol.isShowLeftNickname
    val isShowUnsupportMessage = protocol.isShowUnsupportMessage
    val avatarSpacing = protocol.avatarSpacing
    // The nickname flag depends on the sender side: for isSelf true, isShowRightNickname applies;
    // otherwise isShowLeftNickname applies.
    val isShowNickname = if (isSelf) isShowRightNickname else isShowLeftNickname
    // The renderer is chosen once per row; its renderConfig is provided through
    // LocalMessageRenderConfig so that MessageContent can read the bubble settings further down.
    val render = MessageRendererRegistry.getRenderer(message)
    val renderConfig = render.renderConfig

    CompositionLocalProvider(
        LocalMessageRenderConfig provides renderConfig
    ) {
        // System messages take no space beyond an empty Box; the labelled return leaves only the
        // provider lambda, not the composable.
        if (message.messageType == MessageType.SYSTEM) {
            Box(modifier = Modifier) {

            }
            return@CompositionLocalProvider
        }
        // DefaultMessageRenderer is taken here as the fallback for unsupported types, so when the
        // config hides unsupported messages those rows also become empty boxes.
        if (!isShowUnsupportMessage && render is DefaultMessageRenderer) {
            Box(modifier = Modifier) {

            }
            return@CompositionLocalProvider
        }
        if (renderConfig.showMessageMeta) {
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // LEFT and RIGHT force the alignment; any other value follows the sender,
                        // so others' messages align to start and the user's own to end. Only the
                        // nickname and avatar column uses this, because the surrounding rows
                        // always arrange from the start.
                        val isStart = when (protocol.alignment) {
                            MessageAlignment.LEFT -> true
                            MessageAlignment.RIGHT -> false
                            else -> !isSelf
                        }
                        // With nextMessageIsAggregation fixed to false, each row shows the
                        // nickname when enabled and a real avatar rather than a spacer; clicking
                        // the user does nothing here.
                        UserInfoColumn(
                            message,
                            isShowAvatar = true,
                            isShowNickname,
                            nextMessageIsAggregation = false,
                            isStart,
                            onUserClick = {
                            }
                        )
                        Spacer(modifier = Modifier.width(avatarSpacing))
                        Column {
                            // With isAggregation false, the bubble gets a 1dp bottom-start corner
                            // instead of a rounded one.
                            MessageContent(message, isAggregation = false, enableGesture = false)
                        }
                    }
                }
            }
        } else {
            // When the renderer turns off message meta, it draws the whole row with no avatar,
            // nickname or bubble wrapper, padded by 10dp vertically.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                render.Render(message)
            }
        }
    }
}

/**
 * Wraps the renderer output in a bubble, capped in width and highlighted, and gives the renderer's
 * child views download and open callbacks through LocalInteractionHandler.
 */
@Composable
fun MessageContent(
    message: MessageInfo,
    isAggregation: Boolean = false,
    enableGesture: Boolean = true,
) {
    val messageListModel = LocalMessageListViewModel.current
    val mergedModel = LocalMergedMessageDetailViewModel.current
    val listConfig = LocalMessageListConfig.current
    val colors = LocalTheme.current.colors
    val context = LocalContext.current
    val renderConfig = LocalMessageRenderConfig.current

    // Three corners are always 16dp; the bottom-start corner is nearly square (1dp) unless
    // isAggregation is true, in which case it is also 16dp.
    val shapes = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomEnd = 16.dp,
        bottomStart = if (isAggregation) 16.dp else 1.dp
    )

    val messageId = message.msgID ?: ""
    // Own messages use bgColorBubbleOwn and others use bgColorBubbleReciprocal; a renderer that
    // disables the default bubble gets a transparent background instead.
    val contentBgColor = if (renderConfig.useDefaultBubble) {
        if (message.isSelf) colors.bgColorBubbleOwn else colors.bgColorBubbleReciprocal
    } else Colors.Transparent
    // When default bubble is disabled, maintain sharp corners for highlight background
    val highlightShape =
        if (!renderConfig.useDefaultBubble) RectangleShape else shapes

    // BoxWithConstraints exposes the available maxWidth so the bubble can be capped at 90% of it,
    // for example 270dp when 300dp is available.
    BoxWithConstraints(
        modifier = Modifier
            .clip(shapes)
            .highlightBackground(
                contentBgColor,
                messageId,
                highlightShape
            )
    ) {
        // Bubble
        Box(modifier = Modifier.widthIn(max = maxWidth * 0.9f)) {
            // Interaction handler for child Views within MessageContent
            val onDownload: () -> Unit = remember(message, mergedModel) {
                {
                    // The remember keys are message and mergedModel, so the lambda is rebuilt when
                    // either changes. Image thumbnails, sounds and video snapshots are downloaded
                    // through the merged view model; any other type does nothing.
                    when (message.messageType) {
                        MessageType.IMAGE -> mergedModel.downloadThumbImage(message)
                        MessageType.SOUND -> mergedModel.downloadSound(message)
                        MessageType.VIDEO -> mergedModel.downloadVideoSnapShot(message)
                        else -> Unit
                    }
                    // The explicit Unit makes the lambda return Unit whatever the when branch
                    // evaluates to.
                    Unit
                }
            }
            val onOpen: () -> Unit = remember(message, context, messageListModel) {
                {
                    // Opening goes through the message list view model, which holds playback, file
                    // download, image and video viewing, rather than through the merged model.
                    when (message.messageType) {
                        MessageType.SOUND -> {
                            messageListModel.playAudioMessage(message)
                        }

                        MessageType.FILE -> {
                            val filePath = message.messageBody?.filePath
                            val fileName = message.messageBody?.fileName
                            // A non-empty local filePath opens the file directly; a null or empty
                            // path starts a download instead.
                            if (!filePath.isNullOrEmpty()) {
                                FileUtils.openFile(context, filePath, fileName)
                            } else {
                                messageListModel.downloadFile(message)
                            }
                        }

                        MessageType.IMAGE -> {
                            messageListModel.showImage(context, message)
                        }

                        MessageType.VIDEO -> {
                            messageListModel.downloadOrShowVideo(context, message)
                        }

                        // A merged message nested inside this one starts a new detail activity, so
                        // each nesting level opens its own screen.
                        MessageType.MERGED -> MergedMessageDetailActivity.start(
                            context,
                            message
                        )

                        else -> Unit
                    }
                    Unit
                }
            }

            // The renderer is looked up again from the registry for this message, and its child
            // views read these two callbacks from LocalInteractionHandler.
            CompositionLocalProvider(LocalInteractionHandler provides InteractionHandler(onDownload, onOpen)) {
                MessageRendererRegistry.getRenderer(message).Render(message)
            }
        }
    }
}


/**
 * The null interactionSource and indication make the whole column clickable with no ripple. The
 * nickname appears only when isShowNickname is true and nextMessageIsAggregation is false.
 */
@Composable
private fun UserInfoColumn(
    message: MessageInfo,
    isShowAvatar: Boolean,
    isShowNickname: Boolean,
    nextMessageIsAggregation: Boolean,
    isStart: Boolean,
    onUserClick: () -> Unit,
) {
    val colors = LocalTheme.current.colors
    Column(
        modifier = Modifier
            .clickable(interactionSource = null, indication = null) { onUserClick() },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (isStart) Alignment.Start else Alignment.End,
    ) {
        if (isShowNickname) {
            if (!nextMessageIsAggregation) {
                Text(
                    text = message.senderDisplayName,
                    color = colors.textColorSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        if (isShowAvatar) {
            Avatar(message, nextMessageIsAggregation, onUserClick)
        }
    }
}

@Composable
fun Avatar(
    message: MessageInfo,
    isAggregation: Boolean = false,
    onClick: () -> Unit,
) {
    // faceUrl is null when rawMessage is null; the initial is the first character of
    // senderDisplayName, upper-cased with Locale.ROOT, or "" when the name is empty.
    val url = message.rawMessage?.faceUrl
    val name = message.senderDisplayName.firstOrNull()?.toString()?.uppercase(Locale.ROOT)?: ""
    Box {
        // An aggregated message gets a 32dp blank spacer instead of an avatar, so its bubble keeps
        // the same indent as the one above it.
        if (isAggregation) {
            Spacer(modifier = Modifier.size(32.dp))
        } else {
            BasicAvatar(
                url = url,
                name = name,
                size = AvatarSize.S,
                onClick = onClick,
            )
        }
    }
}
