/*
 * Serves files to the web server from two sources: the downloaded-content directory resolved by
 * ContentHelper and the app's bundled assets. It also stores uploaded files as temporary resources
 * and lists either source's directories as JSON. serve tries downloaded content first and bundled
 * assets second, so a downloaded file shadows a bundled file with the same relative path. A single
 * "frame" query parameter turns a file request into a video frame, or into duration and frame-rate
 * JSON when its value is "meta". Downloaded paths are confined by a canonical-path check against
 * the content base.
 */
package com.alnolin.flipper.flipperandroid.server.controllers

import android.content.Context
import android.media.MediaMetadataRetriever
import com.alnolin.flipper.flipperandroid.feature.videoutil.VideoUtil
import com.alnolin.flipper.flipperandroid.helpers.ContentHelper
import com.alnolin.flipper.flipperandroid.helpers.Serializers
import com.alnolin.flipper.flipperandroid.server.ResponseEntity
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class ContentRequestHandler {

    companion object {
        private val TAG = ContentRequestHandler::class.java.simpleName

        /**
         * For "/content/tmp/host1/a/b.png" the split gives ["", "content", "tmp", "host1", "a",
         * "b.png"], so hostId is "host1" and relativePath is "a/b.png". parseBody fills files with
         * the temporary path of the multipart part named "file".
         */
        fun save(context: Context, session: IHTTPSession): Response {
            return if (session.method == Method.POST) {
                val files = HashMap<String, String>()
                session.parseBody(files)
                val path = session.uri.split("/")
                // Rejects ".." in the host segment or in any later segment before they are used to
                // build a stored path.
                if (path.drop(3).any { it == ".." }) {
                    return ResponseEntity.error("Invalid path")
                }
                val relativePath = path.subList(4, path.size).joinToString("/")
                val hostId = path[3]
                val tmpFilePath = files["file"]
                if (tmpFilePath.isNullOrEmpty() || !File(tmpFilePath).exists()) {
                    return ResponseEntity.error("No file")
                }
                // The upload's temporary file is opened and closed here, around the write.
                FileInputStream(tmpFilePath).use { stream ->
                    ContentHelper.writeTmpResource(context, hostId, relativePath, stream)
                }
                ResponseEntity.ok()
            } else {
                ResponseEntity.error("Not a POST request")
            }
        }

        fun serve(context: Context, session: IHTTPSession) : Response {
            val relativePaths = ContentHelper.getRelativePaths(session.uri, "")
            serveFromDownloadedContent(context, session, relativePaths)?.let {
                return it
            }
            serveBundledAsset(context, session, relativePaths)?.let {
                return it
            }
            return ResponseEntity.notFound()
        }

        /**
         * Each candidate is trimmed and everything up to the first "content/" is removed; a
         * candidate without "content/" is kept whole. The first candidate that is an existing
         * regular file inside the content base answers the request, and null means no candidate
         * matched.
         */
        fun serveFromDownloadedContent(context: Context, session: IHTTPSession, relativePaths: List<String>) : Response? {
            relativePaths
                .map { it.trim('/').substringAfter("content/") }
                .forEach {
                    val file = ContentHelper.getExtraContentPath(context, it)
                    if (isWithinExtraContent(context, file) && file.exists() && file.isFile) {
                        // A frame request returns from the whole function here, so the file itself
                        // is not streamed.
                        getFrameQueryParameter(session)?.let { frame ->
                            return if (frame == "meta") {
                                serveFrameMetaFromVideoFile(file)
                            } else {
                                VideoUtil.serveFrameFromVideoFile(file, frame.toInt())
                            }
                        }
                        val stream = FileInputStream(file)
                        return getResponse(session, stream)
                    }
                }
            return null
        }

        /**
         * Serves from the bundled assets. For frame requests, the video is extracted to the tmp dir,
         * the frame is served from there and the copy is deleted.
         */
        fun serveBundledAsset(context: Context, session: IHTTPSession, relativePaths: List<String>) : Response? {
            // An exception for one candidate, such as a missing asset, is swallowed and the next
            // candidate is tried; null means every candidate failed.
            relativePaths
                .map { it.trim('/') }
                .forEach {
                    try {
                        getFrameQueryParameter(session)?.let { frame ->
                            val tmpFile = getTmpFileFromVideoAsset(context, it)
                            return try {
                                if (frame == "meta") {
                                    serveFrameMetaFromVideoFile(tmpFile)
                                } else {
                                    VideoUtil.serveFrameFromVideoFile(tmpFile, frame.toInt())
                                }
                            } finally {
                                // The temporary copy is deleted once the frame or metadata
                                // response has been built, even if building it threw.
                                tmpFile.delete()
                            }
                        }
                        val stream = context.assets.open(it)
                        return getResponse(session, stream)
                    }
                    catch (e: Exception) {
                    }
                }
            return null
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
         * separator stops a sibling such as "/base2/a" from passing as being inside "/base".
         */
        private fun isWithinExtraContent(context: Context, file: File) : Boolean {
            val base = ContentHelper.getExtraContentPath(context, "").canonicalFile
            val target = file.canonicalFile
            return target == base || target.path.startsWith(base.path + File.separator)
        }

        private fun getFrameQueryParameter(session: IHTTPSession) : String? {
            val frameParameter = session.parameters["frame"]
            // A request with zero "frame" values, or with two or more, gets null and is served as
            // a plain file.
            return if (frameParameter?.count() == 1) {
                frameParameter.first()
            } else {
                null
            }
        }

        private fun getTmpFileFromVideoAsset(context: Context, relativePath: String) : File {
            val fileName = File(relativePath).nameWithoutExtension
            val extension = relativePath.substringAfterLast('.', "")
            // The copy is created in the cache directory, and the suffix is appended without a
            // dot.
            val tmpFile = File.createTempFile(fileName, extension, context.cacheDir)
            try {
                FileOutputStream(tmpFile).use { fileOutputStream ->
                    context.assets.open(relativePath).use { assetInputStream ->
                        assetInputStream.copyTo(fileOutputStream)
                    }
                }
            } catch (e: IOException) {
                // No such asset: the empty copy goes too.
                tmpFile.delete()
                // The rethrown exception reaches serveBundledAsset's catch, which moves on to the
                // next candidate.
                throw e
            }
            return tmpFile
        }

        private fun serveFrameMetaFromVideoFile(file: File) : Response {
            val durationMs = getDurationMs(file)
            val frameRate = VideoUtil.getFrameRate(file)
            // Both values are quoted, so clients receive them as JSON strings.
            return ResponseEntity.ok("text/json", "{\"durationMs\":\"${durationMs}\", \"frameRate\":\"${frameRate}\"}")
        }

        private fun getDurationMs(file: File) : Int {
            val metaDataRetriever = MediaMetadataRetriever()
            try {
                metaDataRetriever.setDataSource(file.absolutePath)
                val time = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // A duration string of "12345" gives 12345; missing duration metadata gives -1.
                return time?.toInt() ?: -1
            } finally {
                metaDataRetriever.release()
            }
        }

        /**
         * The MIME type comes from the request URI's extension, not the file. A Range header
         * selects a partial-content response; otherwise the whole stream is sent.
         */
        private fun getResponse(session: IHTTPSession, inputStream: InputStream) : Response {
            return session.headers["range"]?.let { rangeHeader ->
                val mimeType = NanoHTTPD.getMimeTypeForFile(session.uri)
                ResponseEntity.partialContent(rangeHeader, mimeType, inputStream)
            } ?: run {
                val mimeType = NanoHTTPD.getMimeTypeForFile(session.uri)
                ResponseEntity.ok(mimeType, inputStream, true)
            }
        }


        fun listFromBundled(context: Context, relativePath: String): Response {
            val list = context.assets.list(relativePath.trim('/'))
            val json = Serializers.gson.toJson(list)
            return ResponseEntity.ok("text/json", json)
        }

        /**
         * A directory outside the content base, or one that dir.list() cannot read (null), yields
         * "[]".
         */
        fun listFromDownloadedContent(context: Context, relativePath: String): Response {
            val list = ArrayList<String>()
            val dir = ContentHelper.getExtraContentPath(context, relativePath.trim('/'))
            if (isWithinExtraContent(context, dir)) {
                dir.list()?.forEach { list.add(it) }
            }

            val json = Serializers.gson.toJson(list)
            return ResponseEntity.ok("text/json", json)
        }
    }

}
