/*
 * Checks the HTTP project store. A zip posted to /projects/<id> is stored under the name given in
 * the query and served back byte for byte, and its entries can be fetched one by one. An icon.svg
 * absent from the archive is answered with EMPTY_SVG, while other absent entries and unknown
 * projects give 404.
 */
package com.alnolin.flipper.flipperandroid

import com.alnolin.flipper.flipperandroid.helpers.SharedPreferencesHelper
import com.alnolin.flipper.flipperandroid.server.EMPTY_SVG
import com.alnolin.flipper.flipperandroid.start.AppHost
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsHttpTest {
    private val host = AppHost.start()
    private val http = HttpClient(host)

    @After
    fun tearDown() = host.destroy()

    @Test
    fun storesAndServesProjects() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("manifest.json"))
                it.write("{\"id\":\"p1\"}".toByteArray())
            }
        }.toByteArray()
        // The %20 in the query is decoded, so the stored name is My robot.
        assertEquals(200, http.postFile("/projects/p1?name=My%20robot", zip).code)
        assertEquals("My robot", SharedPreferencesHelper.getProjectName(host.activity, "p1"))

        val project = http.get("/projects/p1")
        assertEquals("application/zip", project.type)
        assertEquals(zip.toList(), project.body.toList())
        assertEquals("{\"id\":\"p1\"}", http.get("/projects/p1/manifest.json").text)
        val icon = http.get("/projects/p1/icon.svg")
        assertEquals("image/svg+xml", icon.type)
        // The archive holds only manifest.json, so this icon comes from EMPTY_SVG rather than from
        // the zip.
        assertEquals(EMPTY_SVG, icon.text)
        assertEquals(404, http.get("/projects/p1/missing.json").code)
        assertEquals(404, http.get("/projects/p2").code)
    }
}
