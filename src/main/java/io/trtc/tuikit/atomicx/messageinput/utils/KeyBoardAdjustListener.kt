package io.trtc.tuikit.atomicx.messageinput.utils

/**
 * Every callback defaults to a no-op, so implementers override only the phases they need; heights
 * are pixels.
 */
interface KeyBoardAdjustListener {

    /**
     * 键盘开始动画时调用
     *
     * @param isShow 键盘是否将要显示（否则是将要隐藏）
     * @param keyBoardHeight 键盘的最终高度（像素）
     */
    fun onStart(isShow: Boolean, keyBoardHeight: Float) {}

    /**
     * 键盘动画过程中调用
     *
     * @param isShow 键盘是否显示（否则是隐藏中）
     * @param currentKeyBoardHeight 当前键盘的高度（像素）
     */
    fun onProgress(isShow: Boolean, currentKeyBoardHeight: Float) {}

    /**
     * 键盘动画结束时调用
     *
     * @param isShow 键盘显示（否则是已经隐藏）
     * @param keyBoardHeight 键盘的最终高度（像素）
     */
    fun onEnd(isShow: Boolean, keyBoardHeight: Float) {}
}
