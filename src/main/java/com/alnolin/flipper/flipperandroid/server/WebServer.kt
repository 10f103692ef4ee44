/*
 * Runs an embedded HTTP server on a port the system picks and routes each request by its URI path
 * to a handler. start binds the socket, stores the activity that serve passes to every handler,
 * and reports the bound port through the callback, so it must run before requests are served. In
 * serve, a POST to the sentry-enabled route is handled inline by storing the preference. Every
 * other request goes through an ordered if/else chain to the file, content, project or web-asset
 * handlers, and each result is logged before it is returned.
 */
package com.alnolin.flipper.flipperandroid.server

import com.alnolin.flipper.flipperandroid.FlipperLogger
import com.alnolin.flipper.flipperandroid.MainActivity
import com.alnolin.flipper.flipperandroid.clientrpcapi.ClientAPIV1HTTPPostRequest
import com.alnolin.flipper.flipperandroid.clientrpcapi.HTTPPostSentryEnabledBodyV1
import com.alnolin.flipper.flipperandroid.helpers.SentryHelper
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.server.controllers.ContentRequestHandler
import com.alnolin.flipper.flipperandroid.server.controllers.FilesHandler
import com.alnolin.flipper.flipperandroid.server.controllers.ProjectsRequestHandler
import fi.iki.elonen.NanoHTTPD

private const val TAG = "WebServer"

/**
 * Port 0 lets the operating system choose a free port; listeningPort then reports the port
 * actually bound.
 */
class WebServer : NanoHTTPD(0) {

    /**
     * Assigned only in start, and read by every handler call in serve.
     */
    private lateinit var mainActivity : MainActivity
    /**
     * Target of the /debug redirect; it stays empty unless a caller sets it.
     */
    var debugUrl = ""

    fun start(mainActivity: MainActivity, cb: (Int) -> Unit) {
        try {
            // Start the server on a random port
            start()
            this.mainActivity = mainActivity

            // Called only after the socket is bound, so the callback receives the real port rather
            // than 0.
            cb(listeningPort)
        } catch (e: Exception) {
            // On failure the error is reported and the callback is never called, so the caller
            // gets no port.
            SentryHelper.capture(TAG, "Failed to start server: ${e.message}")
            try {
                // stop is best-effort here; a NullPointerException from it is swallowed so the
                // original failure is the only one reported.
                stop()
            } catch (e: NullPointerException) {
            }
        }
    }

    // Handle incoming HTTP requests
    override fun serve(session: IHTTPSession): Response {
        if (!wasStarted()) {
            // server not started yet
            SentryHelper.capture(TAG, "Server not started when requested: ${session.uri}")
            return ResponseEntity.error("WebServer not started")
        }

        // NanoHTTPD's tryUTF8 adds charset=UTF-8 when the multipart header names no charset, so
        // later body parsing decodes form fields as UTF-8.
        if (session.method == Method.POST &&
            session.headers["content-type"]?.contains("multipart/form-data") == true) {
            val contentType = ContentType(session.headers["content-type"]).tryUTF8()
            session.headers["content-type"] = contentType.contentTypeHeader
        }

        // Splitting a path such as "/projects/x" gives ["", "projects", "x"], so path[1] is the
        // first segment; "/" gives ["", ""].
        val path = session.uri.split('/')
        val uri = session.uri

        // Try to parse POST body into option
        if (session.method == Method.POST && uri == ClientAPIV1HTTPPostRequest.V1SentryEnabled.value) {
            // This parse happens only for an exact match on the sentry route; an unparseable body
            // is answered with an error, and any other parsed method falls through to the routing
            // below.
            val post = HTTPPostRequest.fromHTTPSession(session)
            if (post != null) {
                when(post.method) {
                    ClientAPIV1HTTPPostRequest.V1SentryEnabled -> {
                        val body = post.params as HTTPPostSentryEnabledBodyV1
                        SharedPreferencesHelper.setSentryEnabled(mainActivity, body.enabled)
                        return ResponseEntity.ok()
                    }
                }
            } else {
                return ResponseEntity.error("Could not parse body of post request")
            }
        }

        // The first match wins, so order matters: the POST-only "/content/tmp/" check must come
        // before the general "/content/" prefix, or uploads would be served as reads. The Regex
        // checks match the whole path exactly.
        val response =
            if (Regex("""/files/saveAs""").matches(uri)) {
                FilesHandler.saveAs(mainActivity, session)
            } else if (Regex("""/files/load""").matches(uri)) {
                FilesHandler.load(mainActivity, session)
            } else if (uri.startsWith("/files/bundled/dir"))  {
                val relativePath = uri.substringAfter("bundled/dir")
                ContentRequestHandler.listFromBundled(mainActivity, relativePath)
            } else if (uri.startsWith("/files/content/dir"))  {
                val relativePath = uri.substringAfter("content/dir")
                ContentRequestHandler.listFromDownloadedContent(mainActivity, relativePath)
            } else if (uri.startsWith("/files/bundled/file"))  {
                val relativePath = uri.substringAfter("bundled/file")
                ContentRequestHandler.serveBundledAsset(mainActivity, session, listOf(relativePath))
                    ?: ResponseEntity.notFound()
            } else if (uri.startsWith("/files/content/file"))  {
                // "/files/content/file/a/b.mp4" becomes "content/a/b.mp4";
                // serveFromDownloadedContent later strips the "content/" prefix again.
                val relativePath = "content/" + uri.substringAfter("content/file").trim ( '/' )
                ContentRequestHandler.serveFromDownloadedContent(mainActivity, session, listOf(relativePath))
                    ?: ResponseEntity.notFound()
            } else if (Regex("""/debug""").matches(uri))  {
                ResponseEntity.redirect(debugUrl)
            } else if (uri.startsWith("/content/tmp/") && session.method == Method.POST) {
                ContentRequestHandler.save(mainActivity, session)
            }
            else if (uri.startsWith("/content/")) {
                ContentRequestHandler.serve(mainActivity, session)
            }
            else if (uri.startsWith("/data/")) {
                // This handler receives the full URI, including its "/data/" prefix.
                FilesHandler.loadDataFile(session.uri)
            }
            else if (path[1] == "projects")  {
                ProjectsRequestHandler.handle(mainActivity, session)
            } else {
                // Any path not matched above is treated as a web asset.
                ResponseEntity.webAsset(mainActivity, session.uri)
            }

        // Logs the status, method, MIME type and URI of every routed response.
        FlipperLogger.d(TAG, response.status.toString() + " " + session.method + " - " + response.mimeType + " - " + session.uri)
        return response
    }

}
