/*
 * Stand-in for MMKV (com.tencent.mmkv.MMKV), whose real code is native and cannot load on the JVM.
 * Only the members the app calls. Each store is the file <root>/<id> (root = filesDir/mmkv), read
 * on every decode and rewritten whole on every change, so any instance, or a later process, sees
 * what another wrote, and the app's size figures count real bytes.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

class MMKV private constructor(private val file: File) {
    fun decodeString(key: String): String? = load()[key] as? String

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = load()[key] as? Boolean ?: defaultValue

    fun encode(key: String, value: String): Boolean = change { it[key] = value }

    fun encode(key: String, value: Boolean): Boolean = change { it[key] = value }

    fun removeValueForKey(key: String) {
        change { it.remove(key) }
    }

    fun clearAll() {
        change { it.clear() }
    }

    private fun load(): MutableMap<String, Any> = synchronized(lock) {
        val values = LinkedHashMap<String, Any>()
        if (file.isFile) DataInputStream(file.inputStream().buffered()).use { input ->
            repeat(input.readInt()) {
                val key = input.readText()
                values[key] = if (input.readBoolean()) input.readBoolean() else input.readText()
            }
        }
        values
    }

    // Written beside the store under a name that does not start with the ID, then renamed, so a
    // crash never leaves a half-written store and sizeBytes never counts the temporary file.
    private fun change(edit: (MutableMap<String, Any>) -> Unit): Boolean = synchronized(lock) {
        runCatching {
            val values = load().also(edit)
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, ".${file.name}.tmp")
            DataOutputStream(temp.outputStream().buffered()).use { out ->
                out.writeInt(values.size)
                for ((key, value) in values) {
                    out.writeText(key)
                    out.writeBoolean(value is Boolean)
                    if (value is Boolean) out.writeBoolean(value) else out.writeText(value as String)
                }
            }
            check(temp.renameTo(file)) { "MMKV 写入失败: $file" }
        }.isSuccess
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1

        private val lock = Any()
        @Volatile private var rootDir: File? = null

        @JvmStatic
        fun initialize(context: Context): String =
            File(context.filesDir, "mmkv").apply { mkdirs() }.also { rootDir = it }.absolutePath

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV =
            MMKV(File(checkNotNull(rootDir) { "You should Call MMKV.initialize() first." }, mmapID))

        // writeUTF stops at 64 KB, and cached bodies can be larger.
        private fun DataOutputStream.writeText(text: String) = text.toByteArray().let { writeInt(it.size); write(it) }

        private fun DataInputStream.readText(): String = String(ByteArray(readInt()).also(::readFully))
    }
}
