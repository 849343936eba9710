package com.alvavex.svenbenny.applib.fragments

/**
 * Where the reader keeps the directory of the issue it shows.
 */
object ContentFragment {
    const val PREFERENCE_FILE = "com.alvavex.svenbenny.applib.ContentFragment"
    const val ISSUE_KEY = "issue_key"
}
