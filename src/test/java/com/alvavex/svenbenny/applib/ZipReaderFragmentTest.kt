/*
 * Opens ContentReaderActivity with an issue directory extra and inspects the WebView of its single
 * ZipReaderFragment. A directory path loads its index.html as a file URL, while a file URL loads
 * unchanged. A long press hides the action bar, and stopping the activity saves the directory
 * under ContentFragment's preference key.
 */
package com.alvavex.svenbenny.applib

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.TestApp.app
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ZipReaderFragmentTest {

    /**
     * Returns the controller, for later lifecycle steps, together with the fragment's WebView;
     * single() fails unless exactly one fragment is attached.
     */
    private fun read(path: String): Pair<ActivityController<ContentReaderActivity>, WebView> {
        val intent = Intent(app, ContentReaderActivity::class.java).putExtra(ContentReaderActivity.EXTRA_ISSUE_DIR, path)
        val controller = Robolectric.buildActivity(ContentReaderActivity::class.java, intent).setup()
        return controller to (controller.get().supportFragmentManager.fragments.single() as ZipReaderFragment).mWebView
    }

    @Test
    fun readerShowsTheIssueAndKeepsItsDirectory() {
        val dir = app.filesDir.path + "/my_issues/7/"
        val (controller, webView) = read(dir)
        assertEquals("file://${dir}index.html", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).onLongClickListener.onLongClick(webView)
        assertFalse(controller.get().actionBar!!.isShowing)

        // The directory must be in preferences once onStop has run, ready for the next launch to
        // read.
        controller.pause().stop()
        assertEquals(dir, app.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
            .getString(ContentFragment.ISSUE_KEY, null))
    }

    @Test
    fun fileUrlIsLoadedAsItIs() {
        assertEquals("file:///issues/7/page.html", shadowOf(read("file:///issues/7/page.html").second).lastLoadedUrl)
    }
}
