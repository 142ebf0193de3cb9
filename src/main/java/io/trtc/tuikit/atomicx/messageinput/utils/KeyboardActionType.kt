package io.trtc.tuikit.atomicx.messageinput.utils

// ==========================================
// ==========  内部状态与动画控制器  ==========
// ==========================================

/**
 * 键盘状态，用于驱动动画
 * @property Hided 完全隐藏状态
 * @property Showing 正在弹出动画中
 * @property Showed 完全显示状态
 * @property Hiding 正在收起动画中
 */
internal sealed class KeyboardActionType {
    /**
     * Data objects are singletons: states compare by identity, and a `when` over this sealed class
     * can be exhaustive.
     */
    data object Hided : KeyboardActionType()
    data object Showing : KeyboardActionType()
    data object Showed : KeyboardActionType()
    data object Hiding : KeyboardActionType()
}
