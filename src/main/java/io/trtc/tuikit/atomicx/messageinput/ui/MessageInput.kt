/*
 * Renders a chat message input bar in Compose: a text field with emoji toggle, optional
 * more-actions, audio recorder and camera buttons, and a panel below it sized to the soft keyboard
 * or the emoji picker. The public overload obtains a per-conversation view model and hands it to
 * the private overload, which holds all UI state. Every keyboard and emoji switch goes through one
 * state machine that sets focus, keyboard visibility and which height source drives the panel.
 * Typing an '@' in a group chat opens a member picker, and the chosen members are inserted as
 * atomic spans whose data is sent with the text.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.audiorecorder.AudioRecorderView
import io.trtc.tuikit.atomicx.audiorecorder.AudioRecorderViewConfig
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.basecomponent.utils.EventBus
import io.trtc.tuikit.atomicx.emojipicker.ui.EmojiPicker
import io.trtc.tuikit.atomicx.messageinput.config.ChatMessageInputConfig
import io.trtc.tuikit.atomicx.messageinput.config.MessageInputConfigProtocol
import io.trtc.tuikit.atomicx.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.atomicx.messageinput.model.MentionInfo
import io.trtc.tuikit.atomicx.messageinput.utils.KeyboardActionType
import io.trtc.tuikit.atomicx.messageinput.utils.rememberKeyboardState
import io.trtc.tuikit.atomicx.messageinput.viewmodels.AUDIO_MAX_RECORD_TIME
import io.trtc.tuikit.atomicx.messageinput.viewmodels.AUDIO_MIN_RECORD_TIME
import io.trtc.tuikit.atomicx.messageinput.viewmodels.MessageInputViewModel
import io.trtc.tuikit.atomicx.messageinput.viewmodels.MessageInputViewModelFactory
import io.trtc.tuikit.atomicx.messagelist.utils.isGroupConversation
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore

@Composable
fun MessageInput(
    conversationID: String,
    modifier: Modifier = Modifier,
    config: MessageInputConfigProtocol = ChatMessageInputConfig(),
    onMessageSent: (() -> Unit)? = null,
    messageInputViewModelFactory: MessageInputViewModelFactory = MessageInputViewModelFactory(
        MessageInputStore.create(conversationID),
        config
    )
) {
    // viewModel() returns an existing instance from the current store owner when one is present;
    // the key keeps one per conversation, so a second chat does not send into the first. The
    // factory, and the store it wraps, is only used on first creation.
    val model = viewModel<MessageInputViewModel>(key = conversationID, factory = messageInputViewModelFactory)
    // Runs on every recomposition, so the model is handed the callback from the latest composition
    // rather than one captured earlier.
    model.setOnMessageSent(onMessageSent)
    MessageInput(modifier = modifier, protocol = config, model = model)
}

/**
 * Holds all local UI state; the model is used only for conversation data, sending, drafts and the
 * action list.
 */
@Composable
private fun MessageInput(modifier: Modifier, protocol: MessageInputConfigProtocol, model: MessageInputViewModel) {

    // Supplies three observed values: the live keyboard height, the largest keyboard height seen,
    // and the show/hide phase reported by the keyboard.
    val keyboardState = rememberKeyboardState()

    val context = LocalContext.current
    val activity = LocalActivity.current

    val colors = LocalTheme.current.colors
    val keyboardController = LocalSoftwareKeyboardController.current

    val keyboardHeight by keyboardState.keyboardHeight
    val keyboardActionState by keyboardState.keyboardActionState
    val keyboardMaxHeight by keyboardState.keyboardMaxHeight

    // Subtracted from the panel height further down, since the keyboard height is measured from
    // the screen bottom and the navigation bar already takes that space.
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Fallback height for opening the emoji panel before the keyboard has ever been measured; it
    // is replaced by each nonzero maximum keyboard height.
    var savedKeyboardMaxHeight by remember { mutableStateOf(330.dp) }
    // The state machine value; it is changed only through transitionToState, which also applies
    // the side effects of each change.
    var currentInputState by remember { mutableStateOf(InputState.NONE) }

    // Supplies the draft to restore and the conversation ID that the mention dialog needs.
    val conversationInfo by model.conversationInfo.collectAsState()
    // Held as states too, for the mention collector, which reads and raises them.
    val inputTextState = remember { mutableStateOf("") }
    var inputText by inputTextState
    // Keyed on the model, so a different model gets a fresh edit state and does not keep the old
    // conversation's text or mention spans.
    val editTextState = remember(model) {
        AndroidEditTextState()
    }
    var showActions by remember {
        mutableStateOf(false)
    }
    var showMentionMember by remember {
        mutableStateOf(false)
    }

    // Computed from the ID the model holds; it gates both the typed-'@' picker and the mention
    // events from the list.
    val isGroupChat = isGroupConversation(model.getConversationID())
    val scope = rememberCoroutineScope()
    // Set while a mention is inserted programmatically, so the text change doesn't open the mention picker.
    val isInsertingMentionState = remember { mutableStateOf(false) }
    var isInsertingMention by isInsertingMentionState
    // A long press on a sender in the message list comes over the event bus and is inserted as a
    // mention, in group chats only. The collector raises the flag around the insertion, as the
    // inserted '@' would otherwise reopen the mention picker. The subscription is cancelled when
    // this composable leaves.
    DisposableEffect(Unit) {
        JobCancelEffect(scope.launch {
            observeMentionEvents(EventBus, isGroupChat, editTextState, inputTextState, isInsertingMentionState)
        })
    }

    // Target for the animated panel height; it is read only while neither of the two flags below
    // picks another source.
    var targetPanelHeight by remember { mutableStateOf(0.dp) }
    // True while the panel should track the live keyboard height frame by frame, so the bar moves
    // with the keyboard as it slides.
    var isUserKeyboardHeight by remember { mutableStateOf(false) }
    // True while the panel is pinned at the full keyboard height, so the bar stays still while the
    // keyboard and emoji panel swap beneath it.
    var isUserKeyboardMaxHeight by remember { mutableStateOf(false) }

    /**
     * Helper function for state transitions
     */
    fun transitionToState(newState: InputState) {
        val previousState = currentInputState
        currentInputState = newState

        when {
            // NONE -> SHOW_KEYBOARD
            previousState == InputState.NONE && newState == InputState.SHOW_KEYBOARD -> {
                // Follows the live keyboard height as it opens. The target is still set to the
                // maximum, so the animated value is already there if a later switch moves to the
                // animated source.
                isUserKeyboardHeight = true
                isUserKeyboardMaxHeight = false
                editTextState.forceRequestFocus()
                keyboardController?.show()
                targetPanelHeight = keyboardMaxHeight
            }

            // NONE -> SHOW_EMOJI_PANEL
            previousState == InputState.NONE && newState == InputState.SHOW_EMOJI_PANEL -> {
                isUserKeyboardHeight = false
                isUserKeyboardMaxHeight = false
                // Focus stays in the field while the keyboard is hidden, so emoji insertions land
                // at the cursor.
                editTextState.requestFocus()
                keyboardController?.hide()
                // Animates the panel up from 0 to the last keyboard height. On the first use, when
                // nothing has been measured, the saved height is used instead, which starts at
                // 330.dp.
                targetPanelHeight = keyboardMaxHeight.takeIf { it > 0.dp } ?: savedKeyboardMaxHeight
            }

            // SHOW_EMOJI_PANEL -> NONE
            previousState == InputState.SHOW_EMOJI_PANEL && newState == InputState.NONE -> {
                isUserKeyboardHeight = false
                isUserKeyboardMaxHeight = false
                targetPanelHeight = 0.dp
            }

            // SHOW_EMOJI_PANEL -> SHOW_KEYBOARD
            previousState == InputState.SHOW_EMOJI_PANEL && newState == InputState.SHOW_KEYBOARD -> {
                // Pins the panel while the keyboard slides in over the emoji area. The target is
                // left unchanged, because it is ignored while the pin is set.
                isUserKeyboardHeight = false
                isUserKeyboardMaxHeight = true
                editTextState.forceRequestFocus()
                keyboardController?.show()
            }

            // SHOW_KEYBOARD -> NONE
            previousState == InputState.SHOW_KEYBOARD && newState == InputState.NONE -> {
                // Tracks the keyboard height down as it closes, then the target of 0 keeps the
                // panel collapsed once the live height no longer drives it.
                isUserKeyboardHeight = true
                isUserKeyboardMaxHeight = false
                editTextState.clearFocus()
                keyboardController?.hide()
                targetPanelHeight = 0.dp
            }

            // SHOW_KEYBOARD -> SHOW_EMOJI_PANEL
            previousState == InputState.SHOW_KEYBOARD && newState == InputState.SHOW_EMOJI_PANEL -> {
                isUserKeyboardHeight = false
                // The pin keeps the bar in place while the keyboard hides and the emoji picker
                // appears in the same space. hideKeyboardKeepFocus keeps the cursor in the field.
                isUserKeyboardMaxHeight = true
                editTextState.hideKeyboardKeepFocus()
                targetPanelHeight = keyboardMaxHeight
            }
        }
    }

    // Restore the conversation draft into an empty input.
    LaunchedEffect(conversationInfo?.draft) {
        conversationInfo?.draft?.let {
            if (inputText.isEmpty() && it.isNotEmpty()) {
                inputText = it
                editTextState.setText(it)
            }
        }
    }

    // On leaving, the text as it stands is stored as the conversation draft, which the restore
    // effect above reads back on return.
    DisposableEffect(Unit) {
        onDispose {
            editTextState.clearFocus()
            model.saveDraft(inputText)
        }
    }

    // Smooths changes of the target over 200 ms. It is used only when neither flag is set.
    val animatedPanelHeight by animateDpAsState(
        targetValue = targetPanelHeight,
        animationSpec = tween(
            durationMillis = 200,
            easing = FastOutSlowInEasing
        )
    )

    // Picks one of three height sources. Pinned: the maximum keyboard height, or 330.dp before any
    // measurement. Tracking: the live keyboard height. Otherwise: the animation. For example, with
    // a 300.dp keyboard, a switch from the emoji panel to the keyboard holds 300.dp while the live
    // height climbs from 0.
    val panelHeight = if (isUserKeyboardMaxHeight) {
        keyboardMaxHeight.takeIf { it > 0.dp } ?: 330.dp
    } else if (!isUserKeyboardHeight) {
        animatedPanelHeight
    } else {
        keyboardHeight
    }

    // Remembers only positive values, so a reading of 0 while the keyboard is closed does not wipe
    // the fallback used by the emoji panel.
    LaunchedEffect(keyboardMaxHeight) {
        if (keyboardMaxHeight > 0.dp) {
            savedKeyboardMaxHeight = keyboardMaxHeight
        }
    }

    // Handles keyboard changes that transitionToState did not start. A keyboard that begins to
    // show while the emoji panel is open moves the state to the keyboard. A keyboard that begins
    // to hide while in the keyboard state moves it to NONE. Hides started by this code have
    // already changed the state, so they match neither branch.
    LaunchedEffect(keyboardActionState) {
        println("Keyboard state changed: $keyboardActionState")
        when (keyboardActionState) {
            KeyboardActionType.Showing -> {
                if (currentInputState == InputState.SHOW_EMOJI_PANEL) {
                    transitionToState(InputState.SHOW_KEYBOARD)
                }
            }

            KeyboardActionType.Showed -> {}

            KeyboardActionType.Hided -> {}

            KeyboardActionType.Hiding -> {
                if (currentInputState == InputState.SHOW_KEYBOARD) {
                    transitionToState(InputState.NONE)
                }
            }
        }
    }

    // Handle input state changes for cursor visibility.
    LaunchedEffect(currentInputState) {
        editTextState.setCursorVisible(
            currentInputState == InputState.SHOW_KEYBOARD ||
                    currentInputState == InputState.SHOW_EMOJI_PANEL
        )
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = colors.bgColorOperate
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp, 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each optional button is shown only when the config protocol enables it.
                    if (protocol.isShowMore) {
                        InputIconButton(
                            onClick = {
                                showActions = true
                            }
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.message_input_more_icon),
                                contentDescription = "more",
                                modifier = Modifier.size(24.dp),
                                tint = colors.textColorLink
                            )
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    // Taps anywhere on the rounded field area, not just the text, open the
                    // keyboard. With a null indication, these taps draw no ripple.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .focusable(false)
                            .clickable(
                                indication = null,
                                interactionSource = remember { MutableInteractionSource() }
                            ) {
                                if (currentInputState != InputState.SHOW_KEYBOARD) {
                                    transitionToState(InputState.SHOW_KEYBOARD)
                                }
                            }
                            .background(
                                colors.bgColorInput,
                                shape = RoundedCornerShape(18.dp)
                            )
                            .heightIn(
                                min = 36.dp,
                                max = 120.dp
                            )
                            .padding(8.dp, 0.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The check runs only when the text grows, mentions are enabled, the chat
                        // is a group and no mention is being inserted by code. It finds the first
                        // index where the texts differ, or the old length if the new text only
                        // appends, and takes the inserted run from there. For example, "hi" to
                        // "h@i" gives offset 1 and the run "@"; "hi" to "hi@" gives offset 2 and
                        // the run "@". Both the ASCII and the full-width at sign count.
                        AndroidEditText(
                            text = inputText,
                            onTextChange = { newText ->
                                if (!isInsertingMention && protocol.enableMention && isGroupChat &&
                                    newText.length > inputText.length
                                ) {
                                    val insertedLength = newText.length - inputText.length
                                    val offset = newText.indices.firstOrNull { index ->
                                        !(index < inputText.length && newText[index] == inputText[index])
                                    } ?: inputText.length
                                    val newString = newText.substring(offset, insertedLength + offset)
                                    // Open the mention picker when an @ was typed.
                                    if (newString.contains('@') || newString.contains('＠')) {
                                        showMentionMember = true
                                    }
                                }

                                inputText = newText
                            },
                            modifier = Modifier.weight(1f),
                            hint = stringResource(R.string.message_input_edit_text_hint),
                            textColor = colors.textColorPrimary,
                            hintColor = colors.textColorTertiary,
                            fontSize = 14.sp,
                            maxLines = 6,
                            state = editTextState,
                            onFocusChanged = {
                                if (it && currentInputState == InputState.NONE) {
                                    transitionToState(InputState.SHOW_KEYBOARD)
                                }
                            },
                            onSend = {
                                if (inputText.isNotEmpty()) {
                                    val mentionInfo: List<MentionInfo> =
                                        editTextState.atomicRanges.map { (it.data as MentionInfo) }

                                    model.sendTextMessage(
                                        activity,
                                        inputText,
                                        mentionInfo
                                    )
                                    inputText = ""
                                    editTextState.setText("")
                                }
                            }
                        )

                        Box(
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = LocalIndication.current,
                                    role = Role.Button
                                ) {
                                    // Toggles between keyboard and emoji panel. From NONE it opens
                                    // the emoji panel straight away.
                                    when (currentInputState) {
                                        InputState.SHOW_KEYBOARD -> transitionToState(InputState.SHOW_EMOJI_PANEL)
                                        InputState.SHOW_EMOJI_PANEL -> transitionToState(InputState.SHOW_KEYBOARD)
                                        InputState.NONE -> transitionToState(InputState.SHOW_EMOJI_PANEL)
                                    }
                                }
                                .padding(4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon shows the target of a tap: a keyboard glyph while the emoji
                            // panel is open, the emoji glyph otherwise.
                            Icon(
                                painter = painterResource(
                                    when (currentInputState) {
                                        InputState.SHOW_KEYBOARD -> R.drawable.message_input_emoji_icon
                                        InputState.SHOW_EMOJI_PANEL -> R.drawable.message_input_keyboard_icon
                                        InputState.NONE -> R.drawable.message_input_emoji_icon
                                    }
                                ),
                                contentDescription = "",
                                modifier = Modifier.size(18.dp),
                                tint = colors.textColorLink
                            )
                        }
                    }

                    if (protocol.isShowAudioRecorder) {
                        Spacer(modifier = Modifier.width(8.dp))
                        // The recorder is configured with the view model's minimum and maximum
                        // record times. A recording is sent only when it produced a non-empty
                        // path.
                        AudioRecorderView(
                            Modifier.padding(8.dp),
                            AudioRecorderViewConfig(true, AUDIO_MIN_RECORD_TIME, AUDIO_MAX_RECORD_TIME)
                        ) { path, durationMs ->
                            if (!path.isNullOrEmpty()) {
                                // The duration is divided by 1000 before sending. If the value is
                                // an integer, the remainder is dropped, so 2500 becomes 2.
                                model.sendAudioMessage(path, durationMs / 1000)
                            }
                        }
                    }

                    if (protocol.isShowPhotoTaker) {
                        InputIconButton(
                            onClick = {
                                transitionToState(InputState.NONE)
                                model.recordVideoAndSend(activity ?: context)
                            }
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.message_input_camera_icon),
                                contentDescription = "camera",
                                modifier = Modifier.size(24.dp),
                                tint = colors.textColorLink
                            )
                        }
                    }
                }
            }

            // Reserves the space under the bar. In the keyboard state it stays empty, so the
            // keyboard covers it. In the emoji state it holds the picker. The navigation bar inset
            // is taken off the height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(panelHeight - navigationBarPadding)
            ) {
                if (currentInputState == InputState.SHOW_EMOJI_PANEL) {
                    // The three callbacks insert an emoji key at the cursor, delete at the cursor,
                    // and send in the same way as the keyboard send action.
                    EmojiPicker(
                        Modifier.fillMaxSize(),
                        { _, emoji ->
                            editTextState.insertText(emoji.key)
                        },
                        {
                            editTextState.deleteAtCursor()
                        },
                        {
                            if (inputText.isNotEmpty()) {
                                val mentionInfo: List<MentionInfo> =
                                    editTextState.atomicRanges.map { (it.data as MentionInfo) }

                                model.sendTextMessage(
                                    activity,
                                    inputText,
                                    mentionInfo
                                )
                                inputText = ""
                                editTextState.setText("")
                            }
                        }
                    )
                }
            }
        }

        // Selecting an action runs its handler and then closes the dialog; dismissing closes it
        // without running anything.
        ActionsDialog(
            showActions,
            model.getActions(),
            { showActions = false }
        ) { action: MessageInputMenuAction ->
            action.onClick()
            showActions = false
        }

        // The group ID is the conversation ID with its "group_" prefix removed. It is an empty
        // string while conversation info has not loaded.
        MentionMemberDialog(
            showMentionMember,
            conversationInfo?.conversationID?.removePrefix("group_") ?: "",
            { showMentionMember = false }
        ) { selectedMentions: List<MentionInfo> ->
            showMentionMember = false
            if (selectedMentions.isNotEmpty()) {
                // Replace the typed @ with the chosen mentions, under the flag, as their '@' would
                // reopen the picker.
                editTextState.deleteCharBeforeCursor()
                isInsertingMention = true
                // Each member becomes one atomic span carrying its MentionInfo, which onSend later
                // reads back from atomicRanges.
                selectedMentions.forEach { info ->
                    editTextState.insertAtomicText(info.mentionText, info)
                }
                isInsertingMention = false
            }
        }
    }
}

/**
 * Input state enumeration
 */
enum class InputState {
    /**
     * NONE means neither keyboard nor emoji panel is open and the panel height goes to 0. The
     * other two states mean the keyboard or the emoji picker fills the panel.
     */
    NONE,
    SHOW_KEYBOARD,
    SHOW_EMOJI_PANEL
}
