/*
 * Serves project archives stored through ProjectHandler under a guid taken from the request URI. A
 * POST copies an uploaded archive into that project's storage stream and records the project's
 * display name in shared preferences. A GET returns either the whole archive or, for longer paths,
 * a single entry read out of it. Any other method gets not found.
 */
package com.alnolin.flipper.flipperandroid.server.controllers

import android.content.Context
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.projects.ProjectHandler
import com.alnolin.flipper.flipperandroid.server.ResponseEntity
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.util.zip.ZipFile

private const val TAG = "ProjectsRequestHandler"

class ProjectsRequestHandler {

    companion object {

        fun handle(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
            if (session.method == NanoHTTPD.Method.POST) {
                val body = hashMapOf<String, String>()
                session.parseBody(body)
                val bodyFile = body["file"]
                // Falls back to "Undefined" when the upload carries no name parameter.
                val name = session.parameters["name"]?.get(0) ?: "Undefined"
                // The guid is the last URI segment, e.g. "/projects/abc" gives "abc".
                val guid = session.uri.split("/").last()

                // bodyFile is the temp-file path NanoHTTPD stores for the "file" field; it is
                // absent when nothing was uploaded.
                if (bodyFile.isNullOrEmpty()) {
                    return ResponseEntity.error("No project file")
                }
                
                val inStream = FileInputStream(bodyFile)
                val outStream = ProjectHandler.createSaveProjectStream(context, guid)
                inStream.copyTo(outStream)

                inStream.close()
                outStream.close()

                // The name is stored only after the archive copy finished and both streams are
                // closed.
                SharedPreferencesHelper.setProjectName(context, guid, name)

                return ResponseEntity.ok()
            }

            if (session.method == NanoHTTPD.Method.GET) {
                val uri = session.uri
                val segments = uri.trim('/').split('/')
                // More than two segments means an entry inside a project, e.g.
                // "/projects/abc/img/a.png" trims to four segments.
                if (segments.size > 2) {
                    // The untrimmed uri starts with '/', so the guid is at index 2
                    val parts = uri.split('/')
                    val guid = parts[2]
                    // For "/projects/abc/img/a.png", parts is ["", "projects", "abc", "img",
                    // "a.png"], giving guid "abc" and filePath "img/a.png".
                    val filePath = parts.subList(3, parts.size).joinToString("/")
                    val file = ProjectHandler.getProjectFile(context, guid)
                    // A missing icon.svg gets an empty SVG instead of not found; this default is
                    // returned whenever the entry can't be served.
                    var response = if (filePath == "icon.svg") ResponseEntity.emptySVG() else ResponseEntity.notFound()
                    if (file.exists() && !file.isDirectory) {
                        // An archive that ZipFile can't open returns the default response.
                        val zip = try {
                            ZipFile(file)
                        } catch (e: Exception) {
                            return response
                        }
                        zip.getEntry(filePath)?.let { entry ->
                            val inputStream = zip.getInputStream(entry)
                            // The entry is buffered fully in memory so the zip can be closed
                            // before the response streams the bytes.
                            val data = ByteArrayOutputStream()
                            inputStream.copyTo(data)
                            inputStream.close()
                            zip.close()
                            val dataArray = data.toByteArray()
                            data.close()
                            // The MIME type is guessed from the entry's name, not its content.
                            val mime = NanoHTTPD.getMimeTypeForFile(filePath)
                            response = ResponseEntity.ok(mime, dataArray.inputStream())
                        }
                        zip.close()
                    }
                    return response
                }

                // The trailing slash is removed first, so "/projects/abc/" still yields "abc".
                val guid = uri.trimEnd('/').split('/').last()
                val file = ProjectHandler.getProjectFile(context, guid)
                if (file.exists() && !file.isDirectory) {
                    return ResponseEntity.ok("application/zip", FileInputStream(file))
                }
                return ResponseEntity.notFound()
            }
            return ResponseEntity.notFound()
        }
    }
}
