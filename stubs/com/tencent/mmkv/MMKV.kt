// Stand-in for MMKV (com.tencent.mmkv): the served artifact is a native Android library that cannot load on
// the JVM. Same calls, kept as one properties file per ID under the folder given to initialize().
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    fun decodeString(key: String): String? = synchronized(values) { values.getProperty(key) }

    /**
     * Always true here, whereas MMKV itself can return false.
     */
    fun encode(key: String, value: String?): Boolean = synchronized(values) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        file.outputStream().use { values.store(it, null) }
        true
    }

    fun removeValueForKey(key: String) {
        encode(key, null)
    }

    fun allKeys(): Array<String>? = synchronized(values) { values.stringPropertyNames().sorted().toTypedArray() }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String = synchronized(instances) {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            if (dir != root) instances.clear()
            root = dir
            dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = synchronized(instances) {
            instances.getOrPut(mmapID) { MMKV(File(checkNotNull(root) { "MMKV not initialized" }, mmapID)) }
        }
    }
}
