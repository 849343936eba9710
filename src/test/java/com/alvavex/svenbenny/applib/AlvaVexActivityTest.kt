/*
 * Drives the launcher activity under Robolectric. The tests check that it starts, that it reports
 * a failed config request with a toast even when the activity is built after the failure, that it
 * lists the backend's folders, and that it opens a downloaded issue in the reader. Tests that need
 * the backend start it through TestApp.backend() and stop it in finally, so its port is free for
 * the next test. AppHost.runUntil runs pending work until a condition holds.
 */
package com.alvavex.svenbenny.applib

import android.os.Environment
import android.view.View
import android.widget.ListView
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import standin.AppHost

@RunWith(RobolectricTestRunner::class)
class AlvaVexActivityTest {

    @Test
    fun launcherStarts() {
        TestApp.start()
    }

    @Test
    fun unreachableBackendShowsAToastToALaterBinding() {
        // No backend is started here, so the app config request fails, and the listener sees a
        // null AppConfig before any activity exists.
        TestApp.resetSingletons()
        AppHost.install(TestApp.app)
        var told = false
        FulfillmentService.service!!.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
            override fun onResult(appConfig: AppConfig?) { told = appConfig == null }
        })
        assertTrue(AppHost.runUntil { told })
        // The activity is built only after the failure was reported, so the toast must come from a
        // result recorded earlier.
        Robolectric.buildActivity(AlvaVexActivity::class.java).setup()
        assertTrue(AppHost.runUntil { ShadowToast.getTextOfLatestToast() == TestApp.app.getString(R.string.unable_to_fetch_appconfig) })
    }

    @Test
    fun startShowsTheFoldersOfTheBackend() {
        val backend = TestApp.backend()
        try {
            val activity = TestApp.start()
            val folders = IssueManager.getInstance().folderList
            // The folder list fills asynchronously, and its count stays 0 until the backend
            // answers.
            AppHost.runUntil { folders.count > 0 }
            assertEquals(listOf("Spring", "March", "April", "Summer"), (0 until folders.count).map { folders.getItem(it).toString() })
            assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_list_message).visibility)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun downloadedIssueOpensInTheReader() {
        val backend = TestApp.backend()
        try {
            // A directory named 101 with an index.html under downloads/my_issues is what makes
            // that issue count as downloaded.
            val issue = File(TestApp.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101")
            File(issue, "index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>")
            val activity = TestApp.start()
            val folders = IssueManager.getInstance().folderList
            AppHost.runUntil { folders.count > 0 }
            val list = activity.findViewById<ListView>(R.id.folder_list)
            // Position 1 is March in the list the backend gives, and the click is expected to open
            // the reader on issue 101 rather than start anything else.
            list.performItemClick(null, 1, 0)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(ContentReaderActivity::class.java.name, intent.component!!.className)
            // The reader receives the directory with a trailing slash, which ZipReaderFragmentTest
            // relies on when it appends index.html.
            assertEquals(issue.path + "/", intent.getStringExtra(ContentReaderActivity.EXTRA_ISSUE_DIR))
        } finally {
            backend.stop()
        }
    }
}
