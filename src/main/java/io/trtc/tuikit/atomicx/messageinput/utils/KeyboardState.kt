package io.trtc.tuikit.atomicx.messageinput.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 键盘状态管理器，管理键盘动作和高度状态。
 * 记录键盘高度、当前动作（显示/隐藏/动画中）等状态。
 */
internal class KeyboardState() {

    /**
     * 键盘状态 (隐藏/弹出中/显示/收起中)
     */
    internal val keyboardActionState: MutableState<KeyboardActionType> = mutableStateOf<KeyboardActionType>(KeyboardActionType.Hided)

    /**
     * 键盘最大高度 (Dp)
     */
    internal val keyboardMaxHeight: MutableState<Dp> = mutableStateOf(0f.dp)

    /**
     * 键盘当前高度 (Dp)
     *
     * 键盘弹出或收起时的即时高度
     */
    internal val keyboardHeight: MutableState<Dp> = mutableStateOf(0f.dp)

}
