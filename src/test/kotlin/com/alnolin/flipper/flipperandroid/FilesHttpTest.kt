/*
 * Checks the server's save-as and load endpoints, which open system file dialogs, and the route
 * that serves data files by absolute path. HttpClient runs each request on a background thread and
 * calls the answer lambda between main-looper turns. The lambda waits until the activity has
 * started an intent with the expected action, then delivers the chosen result and file.
 */
package com.alnolin.flipper.flipperandroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesHttpTest {
    private val host = AppHost.start()
    private val http = HttpClient(host)

    @After
    fun tearDown() = host.destroy()

    /** Answers the next system file dialog of this action with the result and the picked file. */
    private fun answer(action: String, result: Int, file: File?): () -> Unit = {
        val activity = shadowOf(host.activity)
        val request = activity.peekNextStartedActivityForResult()
        if (request?.intent?.action == action) {
            // Takes the request off the queue, so later turns find nothing and don't answer twice.
            activity.nextStartedActivityForResult
            // A cancel passes no file, which makes the data intent null.
            activity.callOnActivityResult(request.requestCode, result, file?.let { Intent().setData(Uri.fromFile(it)) })
        }
    }

    @Test
    fun saveAsAndLoadGoThroughTheSystemDialogs() {
        val target = File.createTempFile("saved", ".txt", host.activity.cacheDir)
        val saved = http.postFile("/files/saveAs?name=x.txt", "hello".toByteArray(),
            answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, target))
        assertEquals(200, saved.code)
        // Save-as writes the posted bytes into the picked document and answers with its URI as
        // path.
        assertEquals("{\"path\":\"${Uri.fromFile(target)}\"}", saved.text)
        assertEquals("hello", target.readText())
        // A save-as GET with no body gives 500.
        assertEquals(500, http.get("/files/saveAs?name=x.txt").code)

        val picked = File(host.activity.cacheDir, "picked.txt").apply { writeText("line \"1\"\n") }
        // exts names the allowed extensions.
        val loaded = http.get("/files/load?exts=txt,csv", answer = answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, picked))
        assertEquals(200, loaded.code)
        val json = mapper.readTree(loaded.text)
        assertEquals(Uri.fromFile(picked).toString(), json["file"].asText())
        // The reply carries the picked URI and the exact content; quotes and newline survive the
        // JSON encoding.
        assertEquals("line \"1\"\n", json["content"].asText())
        // A cancelled pick answers 404.
        assertEquals(404, http.get("/files/load", answer = answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null)).code)
    }

    @Test
    fun dataFilesAreServed() {
        val wav = File.createTempFile("recording", ".wav", host.activity.cacheDir).apply { writeBytes(byteArrayOf(82, 73, 70, 70)) }
        // The file's absolute path doubles as the URL path, so the test relies on it starting with
        // "/data/".
        assertTrue(wav.absolutePath.startsWith("/data/"))
        val reply = http.get(wav.absolutePath)
        assertEquals(200, reply.code)
        // A .wav file is served as audio/wav with its raw bytes.
        assertEquals("audio/wav", reply.type)
        assertEquals(listOf<Byte>(82, 73, 70, 70), reply.body.toList())
        // A path to no file gives 404.
        assertEquals(404, http.get(wav.absolutePath + ".missing.wav").code)
    }
}
