/*
 * Manages project archives kept as .llsp3 files in a projects folder under the app's files
 * directory, with each project's name and creation time stored in shared preferences under its ID.
 * Listing combines the directory contents with those preference entries. Saving hands out a
 * truncating output stream, and deleting clears the preferences before removing the file.
 * Importing from a URI streams the zip through a cloning pass that rewrites manifest.json with a
 * fresh random ID and a unique name, validates the copy, stores it and records it as the initial
 * project. Sharing copies a project and its extracted icon into a freshly cleared share folder.
 */
package com.alnolin.flipper.flipperandroid.projects

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.clientrpcapi.RPCProjectItem
import com.alnolin.flipper.flipperandroid.helpers.Serializers
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.security.InvalidParameterException
import java.util.Date
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

object ProjectHandler {
    val TAG = ProjectHandler::class.java.simpleName

    /**
     * Builds one item per regular file in the projects folder, so subfolders such as tmp are
     * skipped. The ID is the file name without its last extension, so "abc.llsp3" gives "abc".
     * Creation time and name come from preferences, while last save and size come from the file.
     * When listFiles returns null, the result is an empty list.
     */
    fun getProjectsList(context: Context): List<RPCProjectItem> {
        val projectPath = getProjectPath(context)

        return projectPath.listFiles { f -> f.isFile }?.map {
            val projectId = it.name.substringBeforeLast('.')
            RPCProjectItem(
                creationTime = Date(
                    SharedPreferencesHelper.getProjectCreationDate(context, projectId)
                ).toString(),
                id = projectId,
                lastSave = Date(it.lastModified()).toString(),
                name = SharedPreferencesHelper.getProjectName(context, projectId),
                size = it.length().toDouble()
            )
        } ?: emptyList()
    }

    /**
     * Only persistInitialProject sets this, to the ID of the latest successful import, so
     * getInitialProjects returns at most one ID.
     */
    private var initialProject: String? = null
    fun getInitialProjects() =
        initialProject?.let { listOf(it) } ?: listOf()

    fun deleteProject(context: Context, id: String) : Boolean {
        val projectFile = getProjectFile(context, id)
        // Preferences are cleared before the existence check, so they are removed even when there
        // is no file and the result is false.
        SharedPreferencesHelper.setProjectName(context, id, null)
        SharedPreferencesHelper.setProjectCreationDate(context, id, null)

        return if (projectFile.exists())
            projectFile.delete()
        else
            false
    }

    fun createSaveProjectStream(context: Context, id: String): FileOutputStream {
        val projectFile = getProjectFile(context, id)
        projectFile.parentFile?.mkdirs()

        // The creation date is written only for a new file, so saving again keeps the first date.
        if (!projectFile.exists())
            SharedPreferencesHelper.setProjectCreationDate(context, id, Date().time)

        projectFile.createNewFile()
        // Append is false, so any existing content is truncated; the caller owns the stream and
        // must close it.
        return FileOutputStream(projectFile, false)
    }


    fun getProjectFile(context: Context, projectId: String): File {
        val projectPath = getProjectPath(context)
        // Only builds the path; the file may not exist.
        return File(projectPath.toString(), "$projectId.llsp3")
    }

    fun getShareableProject(context: Context, projectId: String): List<File> {
        val projectFile = getProjectFile(context, projectId)

        val tmp = context.filesDir.resolve("share")
        // The share folder is wiped first, so only this project's files remain in it.
        tmp.deleteRecursively()

        // A null stored name becomes the text "null" through toString.
        val shareFile = tmp.resolve(toShareFileName(SharedPreferencesHelper.getProjectName(context, projectId)) + ".llsp3")
        val sharePreview = tmp.resolve("icon.svg")

        // If the project file is missing, neither returned file is created.
        if (projectFile.exists()) {
            projectFile.copyTo(shareFile, overwrite = true)
            // Any failure to read the icon is swallowed, so the returned icon file may not exist.
            try {
                ZipFile(projectFile).use { z ->
                    z.getInputStream(z.getEntry("icon.svg")).use { icon ->
                        FileOutputStream(sharePreview).use { icon.copyTo(it) }
                    }
                }
            } catch(_: Exception) {}
        }

        return listOf(shareFile, sharePreview)
    }

    private fun getProjectPath(context: Context) = context.filesDir.resolve("projects")

    private fun toShareFileName(name: String?): String =
        name.toString().replace('/', '_').replace(File.separatorChar, '_')

    /**
     * Tries the preferred name, then "name - 1", "name - 2" and so on until nothing in base
     * matches. For example, with "A" and "A - 1" taken, it returns "A - 2".
     */
    private fun generateUniqueProjectName(base: List<String>, preferredName: String): String {
        var proposedName = preferredName
        var counter = 0

        while(true) {
            if (base.any { it == proposedName }) {
                // Collision
                counter++
                proposedName = "$preferredName - $counter"
            } else {
                return proposedName
            }
        }
    }

    private fun modifyProjectManifest(src: InputStream, newId: String, projectNameGenerator: (preferredName: String) -> String): ByteArray {
        // Reads the current zip entry as a UTF-8 JSON object, which must have a string "name";
        // otherwise parsing throws and the import fails.
        val manifest = JsonParser().parse(InputStreamReader(src, Charsets.UTF_8)).asJsonObject

        val preferredName = manifest["name"].asString
        val newName = projectNameGenerator(preferredName)

        // add replaces any existing id and name, and the object is written back as compact JSON.
        manifest.add("id", JsonPrimitive(newId))
        manifest.add("name", JsonPrimitive(newName))
        return manifest.toString().toByteArray(Charsets.UTF_8)
    }

    private fun cloneProject(cout: ZipOutputStream, cin: ZipInputStream, projectNameGenerator: (preferredName: String) -> String) {
        // Entries are copied in source order; reading stops when nextEntry returns null.
        var entry = cin.nextEntry
        while (entry != null) {
            if (entry.name == "manifest.json") {
                // Insert new manifest
                val result = modifyProjectManifest(
                    cin,
                    UUID.randomUUID().toString(),
                    projectNameGenerator
                )
                // A fresh entry is used because the rewritten manifest's length differs from the
                // source entry's recorded sizes.
                cout.putNextEntry(ZipEntry(entry.name))
                cout.write(result)
            } else {
                // Recompressed, so the size compressed at the source no longer holds
                cout.putNextEntry(ZipEntry(entry).apply { compressedSize = -1 })
                cin.copyTo(cout)
            }

            entry = cin.nextEntry
        }
    }

    private fun cloneProject(dest: OutputStream, src: InputStream, projectNameGenerator: (String) -> String) {
        // The nested use blocks close cout first, which finishes the archive and closes dest, and
        // then cin, which closes src.
        ZipInputStream(src).use { cin ->
            ZipOutputStream(dest).use { cout ->
                cloneProject(cout, cin, projectNameGenerator)
            }
        }
    }

    /**
     * Checks if a project file has all the files expected in a llsp3 project file.
     *
     * @param zipFile the file to check.
     */
    private fun looksLikeFlipperProject(zipFile: ZipFile) =
        listOf(
            arrayOf("icon.svg"),
            arrayOf("manifest.json"),
            arrayOf("scratch.sb3", "projectbody.json")
        ).all { variants ->
            variants.any { fileName -> zipFile.getEntry(fileName) != null }
        }

    /**
     * Only FileNotFoundException maps to false. A null result from persistInitialProject still
     * gives true, and other exceptions, such as InvalidParameterException, propagate.
     */
    fun tryPersistInitialProject(context: Context, url: Uri): Boolean =
        try {
            persistInitialProject(context, url)
            true
        } catch (_: FileNotFoundException) {
            false
        }

    /**
     * Persists an initial project from a URI.
     * The imported project gets a new random ID and a name unique among the existing projects.
     *
     * @param context the context.
     * @param uri the URI of the project to import.
     * @return The ID of the saved project, or null if no valid project was found at given URI.
     */
    fun persistInitialProject(context: Context, uri: Uri): String? {
        // The resolved name is only checked for presence; it plays no part in the stored file's
        // name.
        val filename = resolveFilename(context, uri)

        if (filename.isNullOrBlank()) {
            FlipperLogger.w(TAG, "Unable to resolve filename for URI '$uri'")
            return null
        }

        val projectStream = context.contentResolver.openInputStream(uri)
            ?: throw InvalidParameterException("Unable to open project")

        val targetPath = getProjectPath(context).resolve("tmp")
        targetPath.mkdirs()
        // The temp file sits in projects/tmp, a folder that getProjectsList skips because it lists
        // files only.
        val fullPath = File.createTempFile("external_", ".llsp3", targetPath)

        try {
            // Existing names are taken before cloning, so the generator avoids every name already
            // listed.
            val existingNames = getProjectsList(context).map { it.name }
            cloneProject(
                dest = FileOutputStream(fullPath),
                src = projectStream, 
                projectNameGenerator = { preferredName -> generateUniqueProjectName(existingNames, preferredName) }
            )
        } catch (e: Exception) {
            FlipperLogger.w(TAG, "Failed to clone project: ${e.message}")
            // The partial temp file is removed before giving up.
            fullPath.delete()
            return null
        }

        // Validation reads the cloned copy, so the rewritten manifest is parsed. A failure or a
        // missing required entry gives null, and nothing is stored.
        val manifest: PartialProjectManifest? = try {
            ZipFile(fullPath).use { zipFile ->
                if (looksLikeFlipperProject(zipFile))
                    zipFile.getInputStream(zipFile.getEntry("manifest.json")).bufferedReader().use {
                        Serializers.gson.fromJson(it, PartialProjectManifest::class.java)
                    }
                else null
            }
        } catch (e: Exception) {
            null
        }

        manifest?.let {
            // The project is stored under its new random ID from the rewritten manifest.
            fullPath.copyTo(getProjectFile(context, it.id), overwrite = true)
            SharedPreferencesHelper.setProjectName(context, it.id, it.name)

            initialProject = it.id
        }

        // The temp file is deleted whether or not the import succeeded.
        fullPath.delete()

        return manifest?.id
    }

    private fun resolveFilename(context: Context, projectUrl: Uri): String? {
        // When the query returns a null cursor, the result is null, and the import stops with a
        // warning.
        val cursor = context.contentResolver.query(projectUrl, null, null, null, null)
        return cursor?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            it.getString(nameIndex)
        }
    }
}
