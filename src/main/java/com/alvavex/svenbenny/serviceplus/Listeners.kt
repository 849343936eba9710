package com.alvavex.svenbenny.serviceplus

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders

object Listeners {

    /** Told the app config once it arrives, or null when it could not be fetched. */
    interface AppConfigRequestListener {
        fun onResult(appConfig: AppConfig?)
    }

    /** Told the folders, or null when they could not be fetched. */
    interface FoldersRequestListener {
        fun onResult(result: Folders?)
    }
}
