package com.alvavex.svenbenny.applib

import android.view.View
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppHost

@RunWith(RobolectricTestRunner::class)
class AlvaVexActivityTest {

    @Test
    fun launcherStarts() {
        TestApp.start()
    }

    @Test
    fun startShowsTheFoldersOfTheBackend() {
        val backend = TestApp.backend()
        try {
            val activity = TestApp.start()
            val folders = IssueManager.getInstance().folderList
            AppHost.runUntil { folders.count > 0 }
            assertEquals(listOf("Spring", "March", "April", "Summer"), (0 until folders.count).map { folders.getItem(it).toString() })
            assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_list_message).visibility)
        } finally {
            backend.stop()
        }
    }
}
