package com.alvavex.svenbenny.applib.fragments

import android.support.v4.app.Fragment

/**
 * The base of the app's fragments: what they ask of the host's action bar and refresh control.
 */
open class BaseFragment : Fragment() {

    fun disableTitle() {
        activity?.actionBar?.setDisplayShowTitleEnabled(false)
    }

    open fun showPullToRefresh(enabled: Boolean) {
    }
}
