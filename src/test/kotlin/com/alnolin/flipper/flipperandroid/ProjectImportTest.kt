/*
 * Checks that a project file opened through a VIEW intent is imported as a new project, both at
 * launch and through a later intent. Each copy gets a fresh id and a numbered name, and an archive
 * without all the expected entries is not imported. Files reach the activity as content URIs from
 * the app's FileProvider.
 */
package com.alnolin.flipper.flipperandroid

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.projects.ProjectHandler
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectImportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @After
    fun tearDown() = host.destroy()

    /**
     * Writes each entry with filler bytes, except manifest.json, which carries the id orig and the
     * name My project, so the import's id and name handling can be checked.
     */
    private fun zipProject(out: OutputStream, entries: List<String>) = ZipOutputStream(out).use { zip ->
        for (entry in entries) {
            zip.putNextEntry(ZipEntry(entry))
            zip.write((if (entry == "manifest.json") """{"id":"orig","name":"My project"}""" else "x").toByteArray())
        }
    }

    private fun shared(name: String, entries: List<String>): Uri {
        // Kept under filesDir/share, the folder these files are served from through the provider;
        // the parent folder is created first.
        val file = File(app.filesDir, "share/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { zipProject(it, entries) }
        return FileProvider.getUriForFile(app, app.packageName + ".provider", file)
    }

    /**
     * An explicit VIEW intent at MainActivity with the content URI as its data.
     */
    private fun view(uri: Uri) = Intent(Intent.ACTION_VIEW, uri, app, MainActivity::class.java)

    @Test
    fun openingAProjectFileImportsAClone() {
        val project = listOf("icon.svg", "manifest.json", "projectbody.json")
        // A project already stored as existing with the same display name, so the import must
        // choose both a new id and a new name.
        ProjectHandler.createSaveProjectStream(app, "existing").use { zipProject(it, project) }
        SharedPreferencesHelper.setProjectName(app, "existing", "My project")

        // Launching with the intent makes the imported copy the first of the initial projects.
        host = AppHost.start(view(shared("a.llsp3", project)))
        val client = RpcClient(host)
        val id = client.call("/projects/initialprojects").path("result")[0].asText()
        // Neither the manifest's id nor the existing project's id is reused.
        assertFalse(id == "orig" || id == "existing")
        val listed = client.call("/projects/list").path("result").first { it.path("id").asText() == id }
        // The clashing name gets the suffix - 1.
        assertEquals("My project - 1", listed.path("name").asText())
        // The stored archive's manifest is rewritten to carry the new id.
        ZipFile(ProjectHandler.getProjectFile(app, id)).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText().contains("\"id\":\"$id\""))
        }

        // A file opened while the app runs is announced by a notification carrying its id. The
        // list then holds three projects (existing, the first import and this one), and this one
        // is named - 2.
        host.controller.newIntent(view(shared("b.llsp3", project)))
        val opened = client.notification("/projects/opennotification").path("projectIds")[0].asText()
        assertEquals(3, client.call("/projects/list").path("result").size())
        assertEquals("My project - 2", SharedPreferencesHelper.getProjectName(app, opened))

        // This archive lacks icon.svg. After 200 ms of turning there is no open notification, and
        // the count stays at three.
        host.controller.newIntent(view(shared("c.llsp3", listOf("manifest.json", "projectbody.json"))))
        host.turn(200)
        assertFalse(client.hasNotification("/projects/opennotification"))
        assertEquals(3, client.call("/projects/list").path("result").size())
        client.closeBlocking()
    }
}
