/*
 * Replacement for androidx.core's FileProvider (androidx.core is not served by Maven Central):
 * h gives a content:// Uri under the authority for a file in one of the app's own directories
 * (files, cache, external files) and refuses any other file.
 */
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    @JvmStatic
    fun h(context: Context, authority: String, file: File): Uri {
        val roots = listOf(
            "files" to context.filesDir,
            "cache" to context.cacheDir,
            "external_files" to context.getExternalFilesDir(null),
        )
        val path = file.canonicalPath
        for ((name, dir) in roots) {
            val root = dir?.canonicalPath ?: continue
            if (!path.startsWith("$root/")) continue
            val builder = Uri.Builder().scheme("content").authority(authority).appendPath(name)
            path.substring(root.length + 1).split('/').forEach { builder.appendPath(it) }
            return builder.build()
        }
        throw IllegalArgumentException("Failed to find configured root that contains $path")
    }
}
