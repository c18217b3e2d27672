package net.belteria.common.io

import java.io.Writer

/**
 * The first write after opening or close() replaces the file's content; later writes append
 * until close().
 */
class File(private val path: String) {

    private var writer: Writer? = null

    fun path() = path

    fun exists() = java.io.File(path).exists()

    fun readText(): String? = runCatching { java.io.File(path).readText() }.getOrNull()

    fun write(text: String) {
        val out = writer ?: java.io.File(path).writer().also { writer = it }
        out.write(text)
        out.flush()
    }

    fun close() {
        writer?.close()
        writer = null
    }

    fun remove(): Boolean {
        close()
        return java.io.File(path).delete()
    }
}

object FileManager {
    fun mkdirs(path: String) = java.io.File(path).mkdirs()
}
