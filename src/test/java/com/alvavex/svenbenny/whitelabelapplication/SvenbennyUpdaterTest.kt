/*
 * Robolectric tests of SvenbennyUpdater.update on the app's my_issues folder under the external
 * downloads directory. The tests expect each readable zip to be unpacked into a folder named after
 * it and then deleted. Existing folders and unreadable zips are expected to stay as they were. The
 * version 8.2.3 is expected to be stored in preferences, after which a second update leaves a new
 * zip alone. The last test checks parsing and ordering of Version.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import com.alvavex.svenbenny.TestApp.app
import com.alvavex.svenbenny.whitelabelapplication.SvenbennyUpdater.Version
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppHost
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SvenbennyUpdaterTest {

    /**
     * Made with each test instance so zip() can write into it at once.
     */
    private val issues = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues").apply { mkdirs() }

    /**
     * Each zip holds a page in a subfolder and an index.html, so unpacking has to create nested
     * folders.
     */
    private fun zip(name: String) = ZipOutputStream(File(issues, "$name.zip").outputStream()).use {
        it.putNextEntry(ZipEntry("pages/1.html"))
        it.write("page".toByteArray())
        it.putNextEntry(ZipEntry("index.html"))
        it.write("<html/>".toByteArray())
    }

    @Test
    fun freshInstallUnpacksZippedIssuesOnce() {
        zip("7")
        File(issues, "8").mkdirs()
        File(issues, "8/index.html").writeText("kept")
        SvenbennyUpdater.update(app)
        // Unpacking runs in the background, so the test waits until the page exists and the zip is
        // gone.
        assertTrue(AppHost.runUntil { File(issues, "7/pages/1.html").exists() && !File(issues, "7.zip").exists() })
        assertEquals("<html/>", File(issues, "7/index.html").readText())
        assertEquals("kept", File(issues, "8/index.html").readText())
        assertEquals("8.2.3", app.getSharedPreferences("svenbenny_update_prefs", Context.MODE_PRIVATE).getString("svenbenny_version", null))

        zip("9")
        SvenbennyUpdater.update(app)
        // Nothing appears to wait for here, so a fixed half second gives any background work time
        // to run before checking that 9.zip is left.
        Thread.sleep(500)
        assertTrue(File(issues, "9.zip").exists())
    }

    @Test
    fun unreadableZipsAreLeftAndTheOthersUnpacked() {
        // Unreadable zips sort before, between and after the good ones, so a failure on one must
        // not stop the ones after it.
        listOf("5", "7", "9").forEach { File(issues, "$it.zip").writeText("not a zip") }
        zip("6")
        zip("8")
        SvenbennyUpdater.update(app)
        assertTrue(AppHost.runUntil { listOf("6", "8").all { File(issues, "$it/index.html").exists() && !File(issues, "$it.zip").exists() } })
        assertEquals("not a zip", File(issues, "7.zip").readText())
    }

    @Test
    fun versionsParseAndOrder() {
        // 5.10.0 above 5.4.0 shows that parts compare as numbers, not as text.
        assertTrue(Version("5.10.0") > Version(5, 4, 0))
        assertTrue(Version("5.3.9") < Version(5, 4, 0))
        // A trailing dot still parses as 5.4.0, while a version with two parts throws.
        assertEquals(Version(5, 4, 0), Version("5.4.0."))
        assertThrows(IndexOutOfBoundsException::class.java) { Version("5.4") }
    }
}
