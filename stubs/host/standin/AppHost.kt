/*
 * The host's part when the app runs under Robolectric (the start command and the tests): what an
 * Android device does beside the app. It installs the key store stand-in and, as the system does
 * on bindService, creates FulfillmentService and hands its binder to whoever binds it.
 */
package standin

import android.app.Application
import android.content.ComponentName
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object AppHost {

    fun install(app: Application) {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FulfillmentService::class.java),
            Robolectric.buildService(FulfillmentService::class.java).create().get().onBind(null))
    }

    /**
     * Lets the main thread run what the app's background work posted, and what it delayed as the
     * device's clock moves on with the real one, until done() or 10 s.
     */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
