package net.belteria.common.util

import net.belteria.common.io.File

/**
 * Wraps the Android context. The documents folder is the app's files folder.
 */
class Context(val ctx: android.content.Context) {

    val resourcesManager = ResourcesManager()

    inner class ResourcesManager {
        fun createFileInDocumentsFolder(path: String) = File(java.io.File(ctx.filesDir, path).path)
    }
}
