/*
 * Hosts a ZipReaderFragment for the directory passed in EXTRA_ISSUE_DIR, and lets the content hide
 * or show the action bar.
 */
package com.alvavex.designd.reader.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment

/**
 * Shows the unpacked issue in the directory it is started with (EXTRA_ISSUE_DIR).
 */
class ContentReaderActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores it and a second add would stack another reader.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ZipReaderFragment.newInstance(intent.getStringExtra(EXTRA_ISSUE_DIR)))
                .commit()
        }
    }

    fun toggleActionBar() {
        actionBar?.let { if (it.isShowing) it.hide() else it.show() }
    }

    companion object {
        const val EXTRA_ISSUE_DIR = "issue_dir"
    }
}
