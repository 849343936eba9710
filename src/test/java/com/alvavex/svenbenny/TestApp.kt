package com.alvavex.svenbenny

import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.AppHost
import standin.BackendStandIn
import java.net.URI

object TestApp {
    val app get() = RuntimeEnvironment.getApplication()

    /** ManageOAuth and SharedPrefManager keep the first Context they get: forget an earlier test's. */
    fun resetSingletons() {
        for ((type, field) in listOf(ManageOAuth::class.java to "instance", ManageOAuth::class.java to "loginPreferences",
                SharedPrefManager::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    fun backend() = BackendStandIn(URI(app.getString(R.string.backend_base_url)).port)

    /** The launcher as a user starts it, on a device whose host part AppHost plays. */
    fun start(): AlvaVexActivity {
        resetSingletons()
        AppHost.install(app)
        return Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()
    }
}
