package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.apicontrol.client.ApiClient
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Talks to the fulfillment backend, whose base URL is the backend_base_url setting. The app config
 * is fetched once the service is created; listeners are told when the fetch ends, and those that
 * come later at once. A config that arrives is followed by the access check.
 */
class FulfillmentService : Service() {

    lateinit var backendService: BackendService
    @JvmField var mAppConfig: AppConfig? = null
    @JvmField var mLibrary: Library? = null
    var isAppConfigReceived = false
    /** The one fetch has ended, well or not: listeners that come later are told at once. */
    private var isAppConfigRequestDone = false
    @JvmField var mUserRole: String? = null
    @JvmField var mOAuthEnabled = false
    private val appConfigRequestListeners = ArrayList<Listeners.AppConfigRequestListener>()

    inner class FulfillmentBinder : Binder() {
        fun getService(): FulfillmentService = this@FulfillmentService
    }

    override fun onCreate() {
        super.onCreate()
        service = this
        backendService = ApiClient.getClient(getString(R.string.backend_base_url), null).create(BackendService::class.java)
        backendService.getApplicationConfigCall().enqueue(object : Callback<AppConfig> {
            override fun onResponse(call: Call<AppConfig>, response: Response<AppConfig>) {
                mAppConfig = response.body()
                isAppConfigReceived = mAppConfig != null
                if (isAppConfigReceived) {
                    checkAccess()
                }
                notifyAppConfig()
            }

            override fun onFailure(call: Call<AppConfig>, t: Throwable) = notifyAppConfig()
        })
    }

    override fun onBind(intent: Intent?): IBinder = FulfillmentBinder()

    override fun onDestroy() {
        service = null
        super.onDestroy()
    }

    /** Whether the downloaded issues are revoked; the login dialog deletes them when they are. */
    private fun checkAccess() {
        backendService.getAccessRevokedCall().enqueue(object : Callback<CheckAccess> {
            override fun onResponse(call: Call<CheckAccess>, response: Response<CheckAccess>) {
                response.body()?.let { LoginPreferences(this@FulfillmentService).saveRevokeIssues(it.revoked) }
            }

            override fun onFailure(call: Call<CheckAccess>, t: Throwable) {}
        })
    }

    private fun notifyAppConfig() {
        isAppConfigRequestDone = true
        // A copy, because listeners remove themselves while they are told.
        for (listener in ArrayList(appConfigRequestListeners)) {
            listener.onResult(mAppConfig)
        }
    }

    fun addAppConfigRequestListener(listener: Listeners.AppConfigRequestListener) {
        appConfigRequestListeners.add(listener)
        if (isAppConfigRequestDone) {
            listener.onResult(mAppConfig)
        }
    }

    fun removeAppConfigRequestListener(listener: Listeners.AppConfigRequestListener) {
        appConfigRequestListeners.remove(listener)
    }

    fun requestFolders(listener: Listeners.FoldersRequestListener) {
        backendService.getFoldersCall().enqueue(object : Callback<Folders> {
            override fun onResponse(call: Call<Folders>, response: Response<Folders>) = listener.onResult(response.body())
            override fun onFailure(call: Call<Folders>, t: Throwable) = listener.onResult(null)
        })
    }

    fun setUserRole(role: String?) {
        mUserRole = role
    }

    fun setOAuthEnabled(enabled: Boolean) {
        mOAuthEnabled = enabled
    }

    companion object {
        @JvmField var service: FulfillmentService? = null

        fun getService(): FulfillmentService? = service
    }
}
