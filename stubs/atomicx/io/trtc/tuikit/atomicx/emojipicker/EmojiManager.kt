/*
 * Stands in for the TUIKit atomicx emoji managers (not in the vendored slice): one group of small
 * emojis, their key-to-name mapping for list abstracts, and the recently used keys kept in the app's
 * preferences. TUIKit's emoji art is not here: every emoji shows the same placeholder picture.
 */
package io.trtc.tuikit.atomicx.emojipicker

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private val littleEmojiNames = listOf(
    "Smile" to "[微笑]", "Laugh" to "[大笑]", "Shy" to "[害羞]", "Cry" to "[流泪]",
    "Angry" to "[发怒]", "Surprised" to "[惊讶]", "Like" to "[赞]", "Ok" to "[OK]",
)

object EmojiManager {
    private var groups: List<EmojiGroup> = emptyList()

    fun initialize(context: Context) {
        if (groups.isNotEmpty()) return
        val placeholder = "android.resource://${context.packageName}/${R.drawable.emoji_placeholder}"
        val emojis = littleEmojiNames.map { (id, name) -> Emoji("[TUIEmoji_$id]", name, placeholder) }
        groups = listOf(EmojiGroup(emojis, placeholder, isLittleEmoji = true))
    }

    fun getEmojiGroupList(): List<EmojiGroup> = groups

    fun findEmojiByKey(key: String): Emoji? = groups.firstNotNullOfOrNull { group -> group.emojis.firstOrNull { it.key == key } }

    fun keyToName(text: String): String =
        littleEmojiNames.fold(text) { acc, (id, name) -> acc.replace("[TUIEmoji_$id]", name) }
}

object RecentEmojiManager {
    private val mutableRecentEmojis = MutableStateFlow<List<String>>(emptyList())
    val recentEmojis: StateFlow<List<String>> = mutableRecentEmojis

    private var preferences: android.content.SharedPreferences? = null

    fun initialize(context: Context) {
        if (preferences != null) return
        preferences = context.getSharedPreferences("atomicx_recent_emojis", Context.MODE_PRIVATE)
        val saved = preferences?.getString("keys", null)
        mutableRecentEmojis.value = saved?.split('\n')?.filter(String::isNotEmpty).orEmpty()
    }

    /** The picked emoji goes first; the row keeps the latest few. */
    fun updateRecentEmoji(key: String) {
        mutableRecentEmojis.value = (listOf(key) + mutableRecentEmojis.value.filter { it != key }).take(8)
        preferences?.edit()?.putString("keys", mutableRecentEmojis.value.joinToString("\n"))?.apply()
    }
}

@Composable
fun rememberEmojiKeyToName(text: String): String = remember(text) { EmojiManager.keyToName(text) }

/** A text message with its emoji keys shown by name, and no inline pictures. */
@Composable
fun rememberEmojiText(text: String): Pair<androidx.compose.ui.text.AnnotatedString, Map<String, androidx.compose.foundation.text.InlineTextContent>> =
    remember(text) { androidx.compose.ui.text.AnnotatedString(EmojiManager.keyToName(text)) to emptyMap() }
