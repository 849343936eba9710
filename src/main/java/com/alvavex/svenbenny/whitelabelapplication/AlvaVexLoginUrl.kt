package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * The login site's base URL, the login_url setting.
 */
class AlvaVexLoginUrl(context: Context) {
    val loginUrl: String = context.getString(R.string.login_url)
}
