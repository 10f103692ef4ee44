/*
 * Performs one HTTP exchange per call against host.httpPort and returns status, content type,
 * connection and body bytes as a Reply. get, post and postFile all lead into send. send runs the
 * request on a fresh thread and passes either the Reply or the thrown exception back through an
 * AtomicReference, which the test thread polls between looper turns.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.start.AppHost
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/**
 * Real HTTP requests to the app's web server, sent from a background thread while the test thread
 * turns the main looper (and runs [answer] between turns, e.g. to answer a system dialog).
 */
class HttpClient(private val host: AppHost) {
    /**
     * The connection is kept so tests can read other response headers, such as Content-Range.
     */
    class Reply(val code: Int, val type: String?, val conn: HttpURLConnection, val body: ByteArray) {
        /**
         * Decodes with the platform default charset.
         */
        val text get() = String(body)
    }

    fun get(path: String, range: String? = null, answer: () -> Unit = {}) =
        send("GET", path, null, null, range, answer)

    fun post(path: String, body: ByteArray, type: String, answer: () -> Unit = {}) =
        send("POST", path, body, type, null, answer)

    /** POSTs bytes as the multipart part "file", as the web client uploads files. */
    fun postFile(path: String, file: ByteArray, answer: () -> Unit = {}): Reply {
        // The boundary text must match the one named in the Content-Type below. The body is this
        // head, the bytes, then the closing delimiter.
        val head = "--B0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        return post(path, head.toByteArray() + file + "\r\n--B0undary--\r\n".toByteArray(),
            "multipart/form-data; boundary=B0undary", answer)
    }

    private fun send(method: String, path: String, body: ByteArray?, type: String?, range: String?,
                     answer: () -> Unit): Reply {
        // Holds a Reply or an Exception; null means the request hasn't finished yet.
        val result = AtomicReference<Any>()
        Thread {
            result.set(try {
                val conn = URL("http://127.0.0.1:${host.httpPort}$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                // The 20 s read timeout matches the 20 s the test thread waits below.
                conn.readTimeout = 20_000
                range?.let { conn.setRequestProperty("Range", it) }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", type)
                    conn.outputStream.use { it.write(body) }
                }
                // Statuses of 400 and above have their body on errorStream. If there is no stream
                // at all, the body is empty.
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                Reply(conn.responseCode, conn.contentType, conn, stream?.use { it.readBytes() } ?: ByteArray(0))
            } catch (e: Exception) {
                // The failure is stored rather than lost on the worker thread, so it can be
                // rethrown on the test thread.
                e
            })
        }.start()
        // answer runs before every check, so a dialog can be answered while the request is still
        // waiting. After 20 s with no result, the check fails naming the request.
        check(host.turnUntil(20_000) { answer(); result.get() != null }) { "No answer to $method $path" }
        // A stored Reply is returned; anything else is the caught exception, which is thrown here.
        return result.get() as? Reply ?: throw result.get() as Exception
    }
}
