/*
 * Builds an IssueManager over the folder list, opens a downloaded issue in ContentReaderActivity
 * on click and reloads the list on pull-to-refresh. In single-issue builds it also lays a
 * ZipReaderFragment over the list. It binds FulfillmentService through a
 * FulfillmentServiceConnection that holds the manager, registers on the default EventBus, and
 * undoes both in onDestroy. The Log out item follows showLogOut, which starts from the saved
 * tokens and is then set by the two log-out events.
 */
package com.alvavex.svenbenny.applib

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.FulfillmentServiceConnection
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.SvenbennyUpdater
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import de.greenrobot.event.EventBus
import java.io.File

/**
 * The launcher: the main screen lists the folders and issues of the library. It runs the data
 * migration, creates the IssueManager and binds the FulfillmentService, whose config starts the
 * rest. A single-issue app shows its downloaded issue here instead.
 */
class AlvaVexActivity : FragmentActivity() {

    /**
     * Set in onCreate before any listener or enablePullTORefresh can touch it.
     */
    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Kept so that onDestroy can unbind the same connection that onCreate bound.
     */
    private lateinit var connection: FulfillmentServiceConnection
    /**
     * Read by onPrepareOptionsMenu. Each change after onCreate is followed by
     * invalidateOptionsMenu, so the menu is rebuilt.
     */
    private var showLogOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.main)
        val manageOAuth = ManageOAuth.getInstance(applicationContext)
        // A recreated activity keeps its dialogs, so the sign-in doesn't show them again.
        manageOAuth.saveOrientationState(savedInstanceState != null)
        // Saved tokens re-enter without the login dialog, so they alone offer Log out at the start.
        showLogOut = SharedPrefManager.getInstance(applicationContext).oAuth.access_token != null
        SvenbennyUpdater.update(this)

        val list = findViewById<ListView>(R.id.folder_list)
        val manager = IssueManager(this, findViewById(R.id.empty_list_message), list)
        // A click on a row that isn't a downloaded ProductInfo does nothing.
        list.setOnItemClickListener { _, _, position, _ ->
            val productInfo = manager.folderList.getItem(position) as? ProductInfo
            if (productInfo != null && productInfo.isDownloaded) {
                // The extra always ends in the file separator, so a directory path such as a/b is
                // sent as a/b/.
                startActivity(Intent(this, ContentReaderActivity::class.java)
                    .putExtra(ContentReaderActivity.EXTRA_ISSUE_DIR, manager.getIssueDir(productInfo).path + File.separator))
            }
        }
        refreshLayout = findViewById(R.id.refresh_layout)
        // Empties the manager's products and reloads them for the current OAuth role. The spinner
        // is stopped as soon as that call returns.
        refreshLayout.setOnRefreshListener {
            manager.clearProducts()
            manager.updateProductListWithRole(manageOAuth.oAuthUserRole())
            refreshLayout.isRefreshing = false
        }

        val singleIssue = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        // Only on a fresh start, since after recreation the fragment manager restores the reader
        // itself.
        if (singleIssue && savedInstanceState == null) {
            // The directory saved under ISSUE_KEY comes first. Failing that, the first downloaded
            // local product's directory is used. With neither, no reader is added and the list
            // stays visible.
            val issueDir = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString(ContentFragment.ISSUE_KEY, null)
                ?: manager.localProducts.firstOrNull { it.isDownloaded }?.let { manager.getIssueDir(it).path + File.separator }
            if (issueDir != null) {
                supportFragmentManager.beginTransaction().add(android.R.id.content, ZipReaderFragment.newInstance(issueDir)).commit()
            }
        }

        // EventBus delivers to the onEventMainThread methods on the main thread until onDestroy
        // unregisters.
        EventBus.getDefault().register(this)
        connection = FulfillmentServiceConnection(manager)
        bindService(Intent(this, FulfillmentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Records in ManageOAuth that the activity is no longer paused; onPause sets it back to
        // true.
        ManageOAuth.getInstance(applicationContext).savePauseState(false)
    }

    override fun onPause() {
        super.onPause()
        ManageOAuth.getInstance(applicationContext).savePauseState(true)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unbindService(connection)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs again after each invalidateOptionsMenu, so the item's visibility tracks showLogOut.
        menu.findItem(R.id.log_out).isVisible = showLogOut
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Logging out forgets the OAuth tokens and opens the sign-in again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only log_out is handled here; other items go to the default handling.
        if (item.itemId != R.id.log_out) {
            return super.onOptionsItemSelected(item)
        }
        // All three stores of OAuth details are cleared before checkOAuth runs, so none of them
        // still holds the old tokens when it does.
        LoginPreferences(this).clearOAuthDetails()
        SharedPrefManager.getInstance(applicationContext).clearOAuth()
        ManageOAuth.getInstance(applicationContext).clearOAuthDetails()
        ManageOAuth.getInstance(applicationContext).checkOAuth(this)
        return true
    }

    fun onEventMainThread(event: ShowLogOutEvent) {
        // Only a value of 1 shows the item; any other value hides it.
        showLogOut = event.getShow() == 1
        invalidateOptionsMenu()
    }

    fun onEventMainThread(event: RemoveLogOutEvent) {
        // The reverse rule: a value of 1 hides the item, and anything else shows it.
        showLogOut = event.getRemove() != 1
        invalidateOptionsMenu()
    }

    fun toggleScrubberActionBar() {
        actionBar?.let { if (it.isShowing) it.hide() else it.show() }
    }

    fun enablePullTORefresh(enabled: Boolean) {
        refreshLayout.isEnabled = enabled
    }

    companion object {
        /**
         * Suppresses the lint warning about keeping an activity in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField var mContext: Context? = null
    }
}
