/*
 * The start command's host (README): starts the backend stand-in, runs AlvaVexActivity under
 * Robolectric as a device would, then prints the texts that the main screen shows and exits.
 */
package standin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class StartHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendStandIn(URI(app.getString(R.string.backend_base_url)).port)
        AppHost.install(app)
        val activity = Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()
        AppHost.runUntil { IssueManager.getInstance().folderList.count > 0 }
        val root = activity.window.decorView
        // A device lays the window out at its own display size. Here it is always 1080 by 1920
        // pixels, so the printed texts are those of a screen that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("--- main screen ---")
        printTexts(root)
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
