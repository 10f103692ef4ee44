/*
 * Walks one project through the JSON-RPC project methods: listing with name and file size, sharing
 * as a SEND intent whose content URI another app can read, the initial projects, and deletion. The
 * archive and its name are written directly through ProjectHandler and SharedPreferencesHelper
 * before any call is made.
 */
package com.alnolin.flipper.flipperandroid

import android.content.Intent
import android.net.Uri
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.projects.ProjectHandler
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectsRpcTest {
    private val host = AppHost.start()

    @After
    fun tearDown() = host.destroy()

    @Test
    fun projectsAreListedSharedAndDeleted() {
        val activity = host.activity
        val client = RpcClient(host)
        // The archive goes straight into the project store; its display name is stored separately
        // below.
        ProjectHandler.createSaveProjectStream(activity, "p1").use { out ->
            ZipOutputStream(out).use { zip ->
                mapOf("manifest.json" to """{"id":"p1","name":"Arm/Robot"}""", "icon.svg" to "<svg/>",
                      "projectbody.json" to "{}").forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(text.toByteArray())
                }
            }
        }
        SharedPreferencesHelper.setProjectName(activity, "p1", "Arm/Robot")

        val listed = client.call("/projects/list").path("result")
        assertEquals(1, listed.size())
        assertEquals("p1", listed[0].path("id").asText())
        assertEquals("Arm/Robot", listed[0].path("name").asText())
        // The listed size is the stored file's byte length, compared exactly.
        assertEquals(ProjectHandler.getProjectFile(activity, "p1").length().toDouble(), listed[0].path("size").asDouble(), 0.0)

        assertTrue(client.call("/projects/share", mapOf("projectId" to "p1")).has("result"))
        // Robolectric records the started intent instead of launching anything.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/llsp3", share.type)
        // The receiving app needs read permission on the content URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The slash in Arm/Robot becomes an underscore in the shared file name.
        assertEquals("content://${activity.packageName}.provider/share/Arm_Robot.llsp3", uri.toString())
        // The URI is set as the intent's data as well as in EXTRA_STREAM.
        assertEquals(uri, share.data)

        // The receiving app reads the project through the content URI.
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertTrue(shared.contentEquals(ProjectHandler.getProjectFile(activity, "p1").readBytes()))

        // Only a project opened from outside is initial (ProjectImportTest opens one).
        val initial = client.call("/projects/initialprojects").path("result")
        // Compared with ProjectHandler's own list rather than a fixed value, so the check holds
        // whatever that list contains when the test runs.
        assertEquals(ProjectHandler.getInitialProjects(), initial.map { it.asText() })

        assertTrue(client.call("/projects/delete", mapOf("projectId" to "p1")).has("result"))
        assertEquals(0, client.call("/projects/list").path("result").size())
        // Once the project is deleted, the name lookup falls back to Project.
        assertEquals("Project", SharedPreferencesHelper.getProjectName(activity, "p1"))
        client.closeBlocking()
    }
}
