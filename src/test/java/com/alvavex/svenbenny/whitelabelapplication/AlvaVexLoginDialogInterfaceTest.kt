/*
 * Exercises the login dialog fragment inside a FragmentActivity. The tests check its first page
 * URL and the skip button. They also check what a finished page does with revoked issues, an
 * exit-login flag or a single-issue app, and the retry alert after a page error. Page loads are
 * driven by calling the WebView's client directly through its shadow, and LoginPreferences on the
 * same activity sets up and checks the stored state. Events go through the default EventBus, so
 * each listening test registers a subscriber and unregisters it before asserting.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.TestApp.app
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import standin.AppHost
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlvaVexLoginDialogInterfaceTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val prefs = LoginPreferences(activity)
    private lateinit var dialog: AlvaVexLoginDialogInterface

    /**
     * Clears the ManageOAuth and SharedPrefManager singletons, then shows a new dialog and idles
     * the main looper so its view and WebView exist.
     */
    private fun show(): WebView {
        TestApp.resetSingletons()
        dialog = AlvaVexLoginDialogInterface()
        dialog.show(activity.supportFragmentManager, AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
        ShadowLooper.idleMainLooper()
        return dialog.mWebView!!
    }

    /**
     * Reports a start and a finish of the login URL as a WebView would, then runs whatever the
     * finish posted to the main looper.
     */
    private fun finishPage(webView: WebView) {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, dialog.mLoginUrl, null)
        client.onPageFinished(webView, dialog.mLoginUrl)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun initialPageWithoutSkip() {
        val webView = show()
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // Stripped of its query, the URL is login_url followed by initial_page, and the brand id
        // and device id go along as query parameters.
        assertEquals(app.getString(R.string.login_url) + "initial_page", url.buildUpon().clearQuery().build().toString())
        assertEquals(app.getString(R.string.brand_id), url.getQueryParameter("brand_id"))
        assertEquals(prefs.deviceId, url.getQueryParameter("hardware_id"))
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.skip_layout).visibility)
        // While the dialog shows, the orientation is not sensor; a later test sees it set back to
        // sensor once the dialog closes.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        finishPage(webView)
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.login_dialog_loading_progress).visibility)
    }

    @Test
    fun skipClosesTheDialogWhileTheAppSavesItsState() {
        IssueManager(activity, TextView(activity), ListView(activity))
        // a progress dialog already shows, so the skip shows none of its own
        AlvaVexProgressDialog().show(activity.supportFragmentManager, AlvaVexProgressDialog.TAG)
        dialog = AlvaVexLoginDialogInterface()
        dialog.arguments = Bundle().apply { putString(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_URL, "http://login") }
        dialog.show(activity.supportFragmentManager, AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
        ShadowLooper.idleMainLooper()
        val events = ArrayList<RemoveLogOutEvent>()
        val subscriber = object {
            @Suppress("unused")
            fun onEvent(event: RemoveLogOutEvent) = events.add(event)
        }
        EventBus.getDefault().register(subscriber)
        dialog.view!!.findViewById<View>(R.id.skip).performClick()
        // State is saved right after the click, so the dismissal must still complete after
        // onSaveInstanceState.
        controller.pause().saveInstanceState(Bundle())
        // Runs main looper tasks due within two seconds, which covers delayed work the skip posts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        EventBus.getDefault().unregister(subscriber)
        assertFalse(dialog.isAdded)
        // Exactly one RemoveLogOutEvent is posted, and its remove value is 1.
        assertEquals(1, events.single().getRemove())
    }

    @Test
    fun revokedIssuesAreDeletedWithoutASession() {
        IssueManager(activity, TextView(activity), ListView(activity))
        val issue = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/7")
        File(issue, "index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>")
        // With the revoke flag set and a non-empty session token, the finished page keeps the
        // issue, clears exitLogin and closes the dialog.
        prefs.saveRevokeIssues(true)
        prefs.saveSessionToken("session")
        prefs.saveExitLogin(true)
        finishPage(show())
        assertTrue(issue.exists())
        assertFalse(prefs.exitLogin)
        assertFalse(dialog.isAdded)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        // With an empty session token instead, the same page deletes the downloaded issue and
        // clears the revoke flag.
        prefs.saveSessionToken("")
        prefs.saveExitLogin(true)
        finishPage(show())
        assertFalse(issue.exists())
        assertFalse(prefs.revokeIssues)
    }

    @Test
    fun revokedAccessDeletesTheListedDownloads() {
        val backend = TestApp.backend()
        // The backend's check_access answer now reports access as revoked.
        backend.data.getAsJsonObject("check_access").addProperty("revoked", true)
        try {
            val issues = listOf(101, 102).map { File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$it") }
            issues.forEach { File(it, "index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>") }
            val main = TestApp.start()
            val folders = IssueManager.getInstance().folderList
            // These are the folder labels as shown; a folder with a downloaded issue has a check
            // mark appended.
            val texts = { (0 until folders.count).map { folders.getItem(it).toString() } }
            val login = { main.supportFragmentManager.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG) as AlvaVexLoginDialogInterface? }
            // Waits until April shows as downloaded, the login dialog has opened, and the revoke
            // flag has been saved from the backend's answer.
            assertTrue(AppHost.runUntil { "April \u2713" in texts() && login() != null && prefs.revokeIssues })
            dialog = login()!!
            val webView = dialog.mWebView!!
            // The login page sends the dialog to login_url with an empty session_token, which the
            // client takes over before the page finishes.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, app.getString(R.string.login_url) + "?session_token=")
            finishPage(webView)
            assertFalse(issues.any { it.exists() })
            // Both downloads are gone, and no folder carries the check mark any more.
            assertEquals(listOf("Spring", "March", "April", "Summer"), texts())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun singleIssueAppShowsTheSearchPage() {
        val events = ArrayList<SearchPageEvent>()
        val subscriber = object {
            @Suppress("unused")
            fun onEvent(event: SearchPageEvent) = events.add(event)
        }
        EventBus.getDefault().register(subscriber)
        val webView = show()
        // mSingleIssue is set after show but before the page finishes, because the finish handling
        // reads it.
        dialog.mSingleIssue = true
        prefs.saveSessionToken("session")
        prefs.saveExitLogin(true)
        finishPage(webView)
        EventBus.getDefault().unregister(subscriber)
        // A single SearchPageEvent is posted, and it asks for the search page to be shown.
        assertTrue(events.single().show)
    }

    @Test
    fun pageErrorShowsARetryAlert() {
        val webView = show()
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the login URL itself.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", dialog.mLoginUrl)
        // The failed page is replaced with about:blank, and a non-cancelable alert offers a retry.
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertFalse(shadowOf(alert).isCancelable)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The alert's positive button loads the login URL again.
        assertEquals(dialog.mLoginUrl, shadowOf(webView).lastLoadedUrl)
    }
}
