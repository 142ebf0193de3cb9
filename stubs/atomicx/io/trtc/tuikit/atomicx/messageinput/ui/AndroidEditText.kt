/*
 * Stands in for the TUIKit atomicx AndroidEditText (not in the vendored slice): a platform EditText in
 * Compose, whose keyboard action sends. Atomic text (a mention) is kept as a span and is deleted
 * whole; the state drives the view's focus, keyboard, cursor and content.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView

class AndroidEditTextState {
    internal var editText: EditText? = null

    class AtomicRange(val start: Int, val end: Int, val data: Any)

    private class AtomicSpan(val data: Any)

    val atomicRanges: List<AtomicRange>
        get() {
            val text = editText?.text ?: return emptyList()
            return text.getSpans(0, text.length, AtomicSpan::class.java)
                .map { AtomicRange(text.getSpanStart(it), text.getSpanEnd(it), it.data) }
                .sortedBy { it.start }
        }

    private fun keyboard(view: EditText) = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun getText(): String = editText?.text?.toString().orEmpty()

    /** Lets go of the view when the input leaves the screen. */
    fun dispose() {
        editText = null
    }

    fun requestFocus() {
        editText?.requestFocus()
    }

    fun forceRequestFocus() {
        val view = editText ?: return
        view.requestFocus()
        keyboard(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clearFocus() {
        editText?.clearFocus()
    }

    fun hideKeyboardKeepFocus() {
        val view = editText ?: return
        keyboard(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setText(text: String) {
        val view = editText ?: return
        view.setText(text)
        view.setSelection(view.length())
    }

    fun setCursorVisible(visible: Boolean) {
        editText?.isCursorVisible = visible
    }

    fun insertText(text: String) {
        insert(text)
    }

    fun insertAtomicText(text: String, data: Any) {
        val start = insert(text) ?: return
        editText?.text?.setSpan(AtomicSpan(data), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Deletes the atomic text that ends at the cursor, or else one character. */
    fun deleteAtCursor() {
        val view = editText ?: return
        val cursor = view.selectionStart.takeIf { it > 0 } ?: return
        val atomic = atomicRanges.lastOrNull { it.end == cursor }
        val start = atomic?.start ?: Character.offsetByCodePoints(view.text, cursor, -1)
        view.text.delete(start, cursor)
    }

    fun deleteCharBeforeCursor() {
        val view = editText ?: return
        val cursor = view.selectionStart.takeIf { it > 0 } ?: return
        view.text.delete(cursor - 1, cursor)
    }

    // Replaces the selection; returns where the text went.
    private fun insert(text: String): Int? {
        val view = editText ?: return null
        val start = maxOf(view.selectionStart, 0)
        view.text.replace(start, maxOf(view.selectionEnd, start), text)
        view.setSelection(start + text.length)
        return start
    }
}

@Composable
fun AndroidEditText(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier,
    hint: String,
    textColor: Color,
    hintColor: Color,
    fontSize: TextUnit,
    maxLines: Int,
    state: AndroidEditTextState,
    onFocusChanged: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    val currentOnTextChange by rememberUpdatedState(onTextChange)
    val currentOnFocusChanged by rememberUpdatedState(onFocusChanged)
    val currentOnSend by rememberUpdatedState(onSend)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            EditText(context).apply {
                background = null
                setPadding(0, 0, 0, 0)
                // A multi-line raw type keeps the keyboard's send action.
                setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                imeOptions = EditorInfo.IME_ACTION_SEND
                setHorizontallyScrolling(false)
                setText(text)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) = currentOnTextChange(s?.toString().orEmpty())
                })
                setOnFocusChangeListener { _, hasFocus -> currentOnFocusChanged(hasFocus) }
                setOnEditorActionListener { _, actionId, _ ->
                    (actionId == EditorInfo.IME_ACTION_SEND).also { if (it) currentOnSend() }
                }
                state.editText = this
            }
        },
        update = { view ->
            view.hint = hint
            view.setTextColor(textColor.toArgb())
            view.setHintTextColor(hintColor.toArgb())
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.value)
            view.maxLines = maxLines
        },
    )
}
