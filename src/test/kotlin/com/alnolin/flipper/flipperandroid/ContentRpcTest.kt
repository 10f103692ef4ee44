/*
 * Runs the content RPC methods in one sequence on one client. It writes a resource, confirms or
 * discards staged downloads, deletes single resources and then all content, and opens a link.
 * Results are checked on disk under filesDir/extra_content and through the shadow activity. The
 * steps depend on each other: each delete expects the files that earlier steps left.
 */
package com.alnolin.flipper.flipperandroid

import android.content.Intent
import com.alnolin.flipper.flipperandroid.helpers.ContentHelper
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentRpcTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun contentIsWrittenConfirmedCleanedDeletedAndLinksOpen() {
        val activity = host.activity
        val client = RpcClient(host)
        val root = File(activity.filesDir, "extra_content")
        // Asserts the call's result is a JSON object, with the method name as the failure message.
        fun ok(method: String, values: Any = emptyMap<String, Any>()) =
            assertTrue(method, client.call(method, values).path("result").isObject)

        ok("/content/writeresource", mapOf("localPath" to "lang/en.json", "resource" to "{\"a\":1}"))
        // The resource string is written as the file's text at the given local path.
        assertEquals("{\"a\":1}", File(root, "lang/en.json").readText())

        val download = File(activity.cacheDir, "download").apply { writeText("video") }
        // Stages two downloads with the same bytes under ids t1 and t2, directly through
        // ContentHelper rather than over HTTP.
        for ((id, path) in listOf("t1" to "media/v.mp4", "t2" to "media/w.mp4")) {
            download.inputStream().use { ContentHelper.writeTmpResource(activity, id, path, it) }
        }
        // Confirming t1 moves it to its target path and removes tmp/t1.
        ok("/content/confirmdownloadresource", mapOf("tmpId" to "t1"))
        assertEquals("video", File(root, "media/v.mp4").readText())
        assertFalse(File(root, "tmp/t1").exists())
        // cleantemp discards t2 without ever placing it at its target.
        ok("/content/cleantemp", mapOf("tmpId" to "t2"))
        assertFalse(File(root, "tmp/t2").exists())
        assertFalse(File(root, "media/w.mp4").exists())

        // Deleting a resource also drops the folders it leaves empty.
        ok("/content/deleteresources", mapOf("localPaths" to listOf("lang/en.json")))
        assertFalse(File(root, "lang").exists())
        // The other folder, with the confirmed video, is untouched.
        assertTrue(File(root, "media/v.mp4").exists())

        ok("/content/deletecontent")
        // Waits for the "/content/contentdeleted" notification before checking the disk.
        client.notification("/content/contentdeleted")
        assertFalse(File(root, "media").exists())

        ok("/content/openlink", mapOf("link" to "https://example.com/help?a=1"))
        // The link is started as an ACTION_VIEW intent, with its query string unchanged.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help?a=1", view.dataString)
        client.closeBlocking()
    }
}
