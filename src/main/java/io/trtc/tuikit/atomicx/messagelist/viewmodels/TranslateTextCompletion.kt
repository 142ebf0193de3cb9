/*
 * Handles the result of translating one message. Both outcomes remove its ID from the view model's
 * processing set. Success can also request a scroll to the bottom, and failure shows an error
 * toast.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import android.util.Log

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Toast
import io.trtc.tuikit.atomicx.basecomponent.utils.getAppContext
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

/**
 * Translation completion handler
 */
class TranslateTextCompletion internal constructor(val msgID: String, val viewModel: MessageListViewModel, val isLastMessage: Boolean) : CompletionHandler {

override fun onSuccess() {
Log.d("MessageListViewModel", "Text translation success for $msgID")
// Remove loading state
viewModel._processingAuxiliaryTextMessageIds.value =
viewModel._processingAuxiliaryTextMessageIds.value - msgID

// If this is the last message, trigger scroll to bottom
if (isLastMessage) {
viewModel._shouldScrollToBottomAfterTranslation.value = true
}
}

override fun onFailure(code: Int, desc: String) {
Log.e("MessageListViewModel", "Text translation failed: $code $desc")
// Remove loading state
viewModel._processingAuxiliaryTextMessageIds.value =
viewModel._processingAuxiliaryTextMessageIds.value - msgID
// The failure code and description go only to the log; the toast shows a fixed localized string.
Toast.error(
getAppContext(),
getAppContext().getString(R.string.message_list_translate_failed)
)
}
}
