/*
 * Handles file requests from the embedded NanoHTTPD server: saving an uploaded file to a location
 * chosen through the activity, loading a chosen file's text, and streaming a file from a given
 * path. The save and load paths wrap suspend functions in runBlocking and ask
 * mainActivity.activityManager for a file handle. The handle decides whether a path comes back.
 * File extensions become MIME types through a local override table first, then Android's
 * MimeTypeMap.
 */
package com.alnolin.flipper.flipperandroid.server.controllers

import android.webkit.MimeTypeMap
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import com.alnolin.flipper.flipperandroid.helpers.ActivityManager
import com.alnolin.flipper.flipperandroid.server.ResponseEntity
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking
import net.minidev.json.JSONObject

class FilesHandler {
    companion object {

        /**
         * Checked before MimeTypeMap, so "csv" always resolves to text/csv whatever the platform
         * table holds.
         */
        private val mimeTypeOverrides = mapOf("csv" to "text/csv")

        fun saveAs(mainActivity: MainActivity, session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            // runBlocking connects the synchronous NanoHTTPD handler to the suspend request, so
            // the server thread waits here until the save handle is returned.
            return runBlocking {
                saveAsAsync(mainActivity, session)
            }
        }

        private suspend fun saveAsAsync(mainActivity: MainActivity, session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            if (session == null || session.method != NanoHTTPD.Method.POST)
                return ResponseEntity.error("Not a POST request")

            val body = hashMapOf<String, String>()
            // NanoHTTPD writes an uploaded multipart field to a temporary file and stores that
            // file's path under the field name, so bodyFile is a path, not the content.
            session.parseBody(body)
            val bodyFile = body["file"] ?: return ResponseEntity.error("No file in body")

            val filename = session.parameters["name"]?.get(0) ?: return ResponseEntity.error("No filename given")
            // The extension is the text after the last dot, e.g. "report.final.csv" gives "csv"; a
            // name with no dot gets the error below.
            val ext = filename.lastIndexOf('.').takeIf { it >= 0 }?.let {
                filename.substring(it + 1)
            } ?: return ResponseEntity.error("Invalid file extension")

            val mime = mimeTypeOverrides[ext] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                      ?: return ResponseEntity.error("Could not determine mime")

            val fileHandle: ActivityManager.SaveFileHandle? = mainActivity.activityManager.requestSaveFile(mime, filename)
            // If there is no handle, path or stream, nothing is copied and a bare ok is returned
            // with no path.
            if (fileHandle?.path != null && fileHandle.fos != null) {
                FileInputStream(bodyFile).use { it.copyTo(fileHandle.fos) }
                // The stream from the handle is closed here explicitly; use only closes the temp
                // input.
                fileHandle.fos.close()
                return ResponseEntity.ok("text/json", mapper.writeValueAsString(mapOf("path" to fileHandle.path)))
            }

            return ResponseEntity.ok()
        }

        fun load(mainActivity: MainActivity, session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            return runBlocking {
                loadAsync(mainActivity, session)
            }
        }

        private suspend fun loadAsync(mainActivity: MainActivity, session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            if (session == null || session.method != NanoHTTPD.Method.GET)
                return ResponseEntity.error("Not a GET request")

            // The "exts" query value is comma separated, e.g. "csv,json" becomes ["csv", "json"];
            // without it only "txt" is offered.
            val exts: List<String> = session.parameters["exts"]?.get(0)?.split(",")
                                        ?: listOf("txt")

            val mimes = mutableListOf<String>()
            // Each extension adds zero, one or two MIME types; "csv" can add text/csv from the
            // overrides plus the platform's entry, and toSet below drops duplicates.
            exts.forEach { ext -> mimes.addAll(listOfNotNull(
                mimeTypeOverrides[ext],
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            )) }
            
            val fileHandle: ActivityManager.LoadFileHandle? = mainActivity.activityManager.requestLoadFile("*/*", mimes.toSet())

            val stream = fileHandle?.fis
            if (fileHandle?.path != null && stream != null) {
                // The whole file is read into memory as text, and the stream is closed before the
                // JSON {file, content} reply is built.
                val content = stream.bufferedReader().readText()
                stream.close()
                return ResponseEntity.ok("text/json", JSONObject().apply {
                    put("file", fileHandle.path)
                    put("content", content)
                }.toJSONString())
            }

            // Also reached when a handle came back without a path or stream.
            return ResponseEntity.notFound()
        }

        /**
         * Only checks that the path exists; the type comes from the name alone, so a ".wav" suffix
         * is served as audio/wav and everything else as text/plain.
         */
        fun loadDataFile(filePath: String): NanoHTTPD.Response {
            val file = File(filePath)
            if (!file.exists()) {
                return ResponseEntity.notFound()
            }
            if (file.path.endsWith(".wav")) {
                return ResponseEntity.ok("audio/wav", file.inputStream())
            }
            return ResponseEntity.ok("text/plain", file.inputStream())
        }
    }
}
