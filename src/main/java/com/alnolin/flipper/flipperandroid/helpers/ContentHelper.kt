/*
 * Manages downloaded content in an extra_content folder under the app's files directory.
 * writeTmpResource stages a download under tmp/<id> inside that folder. confirmDownloadResource
 * then copies the staged tree over the live content and deletes the staging tree, while cleanTemp
 * alone discards a staged download. Every path comes from the private getExtraContentPath, which
 * resolves it canonically and throws IOException if it would leave extra_content.
 */
package com.alnolin.flipper.flipperandroid.helpers

import android.content.Context

import com.alnolin.flipper.flipperandroid.FlipperLogger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashSet

import kotlin.io.OnErrorAction
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import kotlin.io.writeText
import kotlin.text.Regex

object ContentHelper {
    private const val TAG = "ContentHelper"
    private const val TMP_FOLDER_NAME = "tmp"

    /**
     * The copy overwrites existing files. A file that fails to copy is logged and skipped, so the
     * returned value reflects only whether the staging folder was deleted.
     */
    fun confirmDownloadResource(context: Context, id: String): Boolean {
        getExtraContentPath(context, listOf(TMP_FOLDER_NAME, id)).copyRecursively(
            getExtraContentPath(context),
            true
        ) { file, e ->
            FlipperLogger.w(TAG, "Copy file failed: $file caused $e")
            OnErrorAction.SKIP
        }
        return cleanTemp(context, id)
    }

    fun cleanTemp(context: Context, id: String): Boolean {
        return getExtraContentPath(context, listOf(TMP_FOLDER_NAME, id)).deleteRecursively()
    }

    fun deleteResources(context: Context, resources: List<String>): Boolean {
        // Stops deleting after the first failure
        var res = true
        resources.forEach {
            res = res && getExtraContentPath(context, it).deleteRecursively()
        }
        // Pruning runs even after a failed delete. The root is passed with empty=false, so
        // extra_content itself stays and only emptied subfolders go.
        deleteEmptyDirectories(
            context,
            getExtraContentPath(context),
            false
        )
        return res
    }

    /**
     * Works depth-first: children are pruned before the parent's own emptiness check. A chain
     * a/b/c of empty folders therefore disappears in one call.
     */
    private fun deleteEmptyDirectories(context: Context, file: File, empty: Boolean) {
        file.listFiles()?.filter { it.isDirectory }?.forEach {
            deleteEmptyDirectories(
                context,
                it,
                true
            )
        }
        // At the end after other files have been deleted
        if (empty && file.list()?.size == 0) {
            file.delete()
        }
    }

    fun writeResource(context: Context, localPath: String, resource: String) {
        val toFile = getExtraContentPath(context, localPath)
        toFile.parentFile?.mkdirs()
        toFile.writeText(resource)
    }

    @Throws(IOException::class)
    fun writeTmpResource(context: Context, id: String, localPath: String, fin: FileInputStream) {
        // localPath may contain slashes. The canonical check still rejects ".." segments that
        // would escape extra_content.
        val toFile = getExtraContentPath(context, listOf(TMP_FOLDER_NAME, id, localPath))
        toFile.parentFile?.mkdirs()
        FileOutputStream(toFile).use { fos ->
            fin.copyTo(fos)
        }
    }

    fun getExtraContentPath(context: Context, path: String): File {
        return getExtraContentPath(context, listOf(path))
    }

    private fun getExtraContentPath(context: Context, path: List<String> = emptyList()): File {
        val file = File(
            context.filesDir.path +
                    "/extra_content/" +
                    path.joinToString("/")
        )
        ensureInsideExtraContent(context, file)
        return file
    }

    private fun ensureInsideExtraContent(context: Context, file: File) {
        val basePath = File(context.filesDir.path + "/extra_content").canonicalPath
        val targetPath = file.canonicalPath
        // Comparing against the base plus a separator stops a sibling such as extra_content2 from
        // passing the prefix test. The base itself is allowed so the root can be returned.
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw IOException("Path outside of extra content folder: $file")
        }
    }

    /**
     * Returns the uri first, then a copy with every /xx-YY/ segment replaced by the default
     * language. For example, /docs/en-US/a.md with "de" gives [/docs/en-US/a.md, /docs/de/a.md].
     * The ordered set drops the copy when nothing matched, so the list has one or two items.
     */
    fun getRelativePaths(uri: String, defaultLanguage: String): List<String> {
        val res = LinkedHashSet<String>()
        res.add(uri)
        res.add(uri.replace(Regex("/[a-z]{2}-[A-Z]{2}/"), "/$defaultLanguage/"))
        return res.toList()
    }


}
