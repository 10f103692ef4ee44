/*
 * Sends real HTTP requests through HttpClient to the app's web server. It checks bundled assets,
 * files downloaded under filesDir/extra_content, byte ranges, video metadata and frames, and
 * uploads that are staged before confirmation. Tests write files straight into the extra directory
 * and read them back through the server, so each check compares against bytes the test itself
 * chose. The fake videos are 16 zero bytes. ShadowMediaMetadataRetriever supplies their duration,
 * frame count and frames by path. Each test starts its own host and destroys it afterwards.
 */
package com.alnolin.flipper.flipperandroid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.alnolin.flipper.flipperandroid.clientrpcapi.mapper
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ContentHttpTest {
    private val host = AppHost.start()
    private val http = HttpClient(host)
    /**
     * Root of downloaded content. Both "/files/content/..." and "/content/..." requests are
     * checked against files written below it.
     */
    private val extra = File(host.activity.filesDir, "extra_content")

    @After
    fun tearDown() = host.destroy()

    /**
     * Parses a listing answer, a JSON array of names, into strings. Callers sort before comparing,
     * so the order the server lists in doesn't matter.
     */
    private fun list(path: String) = mapper.readTree(http.get(path).text).map { it.asText() }

    @Test
    fun servesBundledAndDownloadedContentAndByteRanges() {
        val terms = host.activity.assets.open("privacy_terms.txt").readBytes()
        // Bundled routes read the APK assets. A listing names the entries of an assets folder, a
        // file comes back byte for byte, and a missing file gives 404.
        assertEquals(listOf("index.html", "splash.html"), list("/files/bundled/dir/web").sorted())
        assertEquals(terms.toList(), http.get("/files/bundled/file/privacy_terms.txt").body.toList())
        assertEquals(404, http.get("/files/bundled/file/none.txt").code)

        File(extra, "lesson/a.txt").apply { parentFile!!.mkdirs() }.writeText("0123456789")
        File(extra, "lesson/img").mkdirs()
        // A content listing includes subfolders as well as files.
        assertEquals(listOf("a.txt", "img"), list("/files/content/dir/lesson").sorted())
        assertEquals("0123456789", http.get("/files/content/file/lesson/a.txt").text)
        assertEquals(404, http.get("/files/content/file/lesson/b.txt").code)

        val served = http.get("/content/lesson/a.txt")
        assertEquals(200, served.code)
        // The content type follows the file extension: .txt is served as text/plain.
        assertEquals("text/plain", served.type)
        assertEquals("0123456789", served.text)
        assertEquals(404, http.get("/content/lesson/b.txt").code)
        val bundled = host.activity.assets.open("content/placeholder.txt").reader().readText()
        // With no downloaded copy, "/content/placeholder.txt" falls back to the bundled asset
        // "content/placeholder.txt".
        assertEquals(bundled, http.get("/content/placeholder.txt").text)
        File(extra, "placeholder.txt").writeText("downloaded")
        // Once a downloaded file with the same relative path exists, it wins over the bundled
        // asset.
        assertEquals("downloaded", http.get("/content/placeholder.txt").text)

        // A range is inclusive at both ends. On the 10-byte file, "bytes=2-5" gives the 4 bytes
        // "2345" with status 206 and "bytes 2-5/10".
        val range = http.get("/content/lesson/a.txt", "bytes=2-5")
        assertEquals(206, range.code)
        assertEquals("bytes 2-5/10", range.conn.getHeaderField("Content-Range"))
        assertEquals("2345", range.text)
        // An open-ended range runs to the last byte, size - 1. Ranges work on bundled assets too.
        val tail = http.get("/files/bundled/file/privacy_terms.txt", "bytes=3-")
        assertEquals(206, tail.code)
        assertEquals("bytes 3-${terms.size - 1}/${terms.size}", tail.conn.getHeaderField("Content-Range"))
        assertEquals(terms.drop(3), tail.body.toList())
        // A suffix range takes the last N bytes. On the 10-byte file, "bytes=-4" starts at 10 - 4
        // = 6 and ends at 9.
        val suffix = http.get("/content/lesson/a.txt", "bytes=-4")
        assertEquals("bytes 6-9/10", suffix.conn.getHeaderField("Content-Range"))
        assertEquals("6789", suffix.text)
        // Three cases get 416: a unit other than bytes, more than one range, and a start at or
        // past the size (10 on a 10-byte file).
        assertEquals(416, http.get("/content/lesson/a.txt", "items=0-1").code)
        assertEquals(416, http.get("/content/lesson/a.txt", "bytes=0-1,4-5").code)
        assertEquals(416, http.get("/content/lesson/a.txt", "bytes=10-").code)
    }

    @Test
    fun servesVideoMetaAndFrames() {
        val video = File(extra, "v/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        // A duration of 1000 ms with 30 frames works out to 30 fps.
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "30")
        // 30 fps: frame 10 is at 333333 µs
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 333_333L, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))

        // "?frame=meta" answers JSON with durationMs and frameRate, not image data.
        val meta = mapper.readTree(http.get("/content/v/clip.mp4?frame=meta").text)
        assertEquals("1000", meta["durationMs"].asText())
        assertEquals("30", meta["frameRate"].asText())
        // Frame 10 at 30 fps is 10/30 s = 333333 µs, exactly where the shadow frame was added. A
        // 200 JPEG decoding to 4x3 therefore shows the frame number was turned into that time.
        val frame = http.get("/content/v/clip.mp4?frame=10")
        assertEquals(200, frame.code)
        assertEquals("image/jpeg", frame.type)
        val bitmap = BitmapFactory.decodeByteArray(frame.body, 0, frame.body.size)
        assertEquals(4, bitmap.width)
        assertEquals(3, bitmap.height)

        // 29.97 fps: frame 60 is at 2002002 µs
        val ntsc = File(extra, "v/ntsc.mp4").apply { writeBytes(ByteArray(16)) }.absolutePath
        // 2997 frames in 100000 ms is 29.97 fps.
        ShadowMediaMetadataRetriever.addMetadata(ntsc, MediaMetadataRetriever.METADATA_KEY_DURATION, "100000")
        ShadowMediaMetadataRetriever.addMetadata(ntsc, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "2997")
        ShadowMediaMetadataRetriever.addFrame(ntsc, 2_002_002L, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        // The reported rate is rounded to "30".
        assertEquals("30", mapper.readTree(http.get("/content/v/ntsc.mp4?frame=meta").text)["frameRate"].asText())
        // Frame 60 is looked up at 60/29.97 s = 2002002 µs, so the frame time uses the unrounded
        // rate. The rounded 30 would give 2000000 µs, where no frame was added.
        assertEquals(200, http.get("/content/v/ntsc.mp4?frame=60").code)

        // A bundled file is copied out for the frame and the copy deleted.
        assertEquals(404, http.get("/content/placeholder.txt?frame=meta").code)
        // The cacheDir check proves the temporary copy starting with "placeholder" was removed.
        assertEquals(emptyList<String>(), host.activity.cacheDir.list()!!.filter { it.startsWith("placeholder") })
    }

    @Test
    fun downloadsAreStagedThenConfirmedIntoContent() {
        // An upload under "/content/tmp/dl1/" is only staged. The same relative path stays 404
        // until the download is confirmed.
        assertEquals(200, http.postFile("/content/tmp/dl1/course/u1.json", "{\"u\":1}".toByteArray()).code)
        assertEquals(404, http.get("/content/course/u1.json").code)
        assertEquals("Invalid path", http.postFile("/content/tmp/dl1/../../u2.json", "x".toByteArray()).text)

        // Confirmation runs through RPC on a separate client. That client is closed before the
        // HTTP checks.
        val client = RpcClient(host)
        assertTrue(client.call("/content/confirmdownloadresource", mapOf("tmpId" to "dl1")).has("result"))
        client.closeBlocking()
        assertEquals("{\"u\":1}", http.get("/content/course/u1.json").text)
        // Confirming moves the staged tree into content and removes its tmp folder.
        assertFalse(File(extra, "tmp/dl1").exists())
        assertFalse(File(extra, "u2.json").exists())
    }
}
