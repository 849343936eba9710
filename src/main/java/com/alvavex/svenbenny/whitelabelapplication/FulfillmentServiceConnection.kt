/*
 * Keeps IssueManager's copy of the fulfillment service binder and its bound flag in step with the
 * Android service connection. On connect it stores the binder, marks the manager bound and copies
 * any local products into productList. It then calls manager.init(), either at once if the service
 * already has its app config, or later from a listener that fires when the config arrives. On
 * disconnect it clears the binder and the flag.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * An implementation of [ServiceConnection] for
 * [com.alvavex.svenbenny.serviceplus.FulfillmentService] connection.
 */
class FulfillmentServiceConnection internal constructor(private val manager: IssueManager) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The binder is cast to a nullable type, but every later use unwraps it with !!, so a
        // binder of another type fails here.
        manager.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder?
        manager.isFulfillmentServiceBound = true
        val localProducts = manager.localProducts
        if (localProducts != null) {
            manager.productList.addAll(localProducts)
        }
        if (!manager.mFulfillmentBinder!!.getService().isAppConfigReceived) {
            // The app config has not arrived yet; initialize once it does.
            manager.mFulfillmentBinder!!.getService().addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                override fun onResult(appConfig: AppConfig?) {
                    // The listener removes itself before acting, so one connection reacts to a
                    // single config result.
                    manager.mFulfillmentBinder!!.getService().removeAppConfigRequestListener(this)
                    if (appConfig != null) {
                        manager.init()
                    } else {
                        // A null config only shows a toast, and init() is never called for this
                        // connection.
                        Toast.makeText(manager.mContext, R.string.unable_to_fetch_appconfig
                                , Toast.LENGTH_LONG).show()
                    }
                }
            })
            // Returning here keeps init() from running now and again from the listener.
            return
        }
        manager.init()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // The flag is cleared together with the binder because IssueBatchRunnable checks
        // isFulfillmentServiceBound before it unwraps mFulfillmentBinder.
        manager.mFulfillmentBinder = null
        manager.isFulfillmentServiceBound = false
    }

}
