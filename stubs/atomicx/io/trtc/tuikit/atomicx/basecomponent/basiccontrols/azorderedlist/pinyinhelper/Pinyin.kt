/*
 * Stands in for the TUIKit atomicx pinyin helper (not in the vendored slice): Chinese characters to
 * pinyin through the platform's ICU Han-Latin transliterator instead of a bundled table.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist.pinyinhelper

import android.icu.text.Transliterator

object Pinyin {
    private val hanToLatin by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }

    fun isChinese(c: Char): Boolean = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

    fun toPinyin(c: Char): String = if (isChinese(c)) hanToLatin.transliterate(c.toString()).uppercase() else c.toString()
}
