/*
 * A full-screen, non-cancelable dialog fragment that shows a login page in a WebView and acts on
 * page loads according to flags held in LoginPreferences. onCreate reads resource flags and the
 * optional URL argument, then onCreateView builds the URL to load, sets up the skip row, the web
 * and chrome clients and the WebView settings, and starts the load. The skip handler switches the
 * app to the "Public" role, and after a delay it closes the dialogs and posts RemoveLogOutEvent.
 * onStart and onStop hold the screen orientation fixed while the dialog is started.
 * checkDialogExists lets callers avoid showing a second copy.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import de.greenrobot.event.EventBus
import org.jetbrains.anko.doAsync
import java.util.HashMap

class AlvaVexLoginDialogInterface : DialogFragment(){

    /**
     * Supplies the base loginUrl, which is used only when no URL argument was passed.
     */
    private var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    /**
     * URL passed in arguments. When it is non-null it is loaded exactly as given and the skip row
     * is shown; when it is null, the initial page is built and skip is hidden.
     */
    private var mUrl: String? = null
    private var mSkipText: TextView? = null
    private var mSkipLayout: LinearLayout? = null
    /**
     * Source of the device id, session token and the exit and revoke flags read in onPageFinished.
     */
    var mLoginPreferences: LoginPreferences? = null
    /**
     * The URL actually loaded, which the error dialog's retry button and onShowCustomView reuse
     * later.
     */
    internal var mLoginUrl: String? = null
    internal var mWebView: WebView? = null
    internal var mAlertDialog: AlertDialog? = null
    /**
     * True if either the Google or the Amazon single-issue flag is set. It chooses the branch
     * taken in onPageFinished.
     */
    internal var mSingleIssue:Boolean=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes. onDestroyView depends on this to keep
        // the dialog from closing on rotation.
        retainInstance = true
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        mSingleIssue = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        mLoginPreferences = LoginPreferences(activity)
        // Throws if the fragment is not attached to an activity, since activity is forced non-null
        // here.
        mAlvaVexLoginUrl = AlvaVexLoginUrl(activity?.applicationContext!!)
        mUrl =  arguments?.getString(ALVAVEX_LOGIN_URL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot close the dialog. Only the skip handler and the
        // onPageFinished paths dismiss it.
        isCancelable = false
        val view = inflater.inflate(R.layout.login_dialog, container, false)
        // brand_id and hardware_id are passed with the base URL to MIBUtils.addPostEntriesToUrl
        // when no explicit URL was given.
        val postData = HashMap<String, String>()
        postData.put("brand_id", resources.getString(R.string.brand_id))
        postData.put("hardware_id", mLoginPreferences!!.deviceId)
        // With an argument URL, that string is loaded unchanged. Without one, the load uses
        // loginUrl + "initial_page" with both entries added.
        mLoginUrl = if (mUrl != null)
            mUrl
        else
            MIBUtils.addPostEntriesToUrl(mAlvaVexLoginUrl!!.loginUrl+ LOGIN_INITIAL_PAGE, postData)

        mWebView = view.findViewById<WebView>(R.id.login_dialog_webview)
        mWebView?.setBackgroundColor(resources.getColor(android.R.color.white))
        val loadingProgressBar = view.findViewById<ProgressBar>(R.id.login_dialog_loading_progress)
        mSkipLayout = view.findViewById<LinearLayout>(R.id.skip_layout)
        mSkipText = view.findViewById<TextView>(R.id.skip)

        if (mUrl != null)
            mSkipLayout?.visibility= View.VISIBLE
        else
            mSkipLayout?.visibility= View.GONE

        mSkipText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Skipping clears the products and records the "Public" role in three places: the
                // OAuth store, the fulfillment service if one exists, and the product list.
                IssueManager.getInstance()!!.clearProducts()
                ManageOAuth.getInstance(activity?.applicationContext).saveOAuthUserRole("Public")
                val mFulfillmentService = FulfillmentService.getService()
                mFulfillmentService?.setUserRole("Public")
                IssueManager.getInstance()!!.updateProductListWithRole("Public")
                val newFragment = AlvaVexProgressDialog()
                // A progress dialog is shown only if none is already present. Otherwise
                // newFragment is never added, so the delayed check below leaves it alone.
                if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
                    val arguments = Bundle()
                    arguments.putString("message", resources.getString(R.string.skip_option))
                    newFragment.arguments = arguments
                    newFragment.show(activity?.supportFragmentManager, AlvaVexProgressDialog.TAG)
                }
                // Runs on the main thread 2000 ms after the tap, when the app may be in the
                // background. Both dialogs are dismissed only if this one is still showing (the
                // progress dialog only if this tap showed it), but RemoveLogOutEvent is posted either
                // way.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (dialog != null && dialog.isShowing){
                        this@AlvaVexLoginDialogInterface.dismissAllowingStateLoss()
                        if (newFragment.isAdded) newFragment.dismissAllowingStateLoss()
                    }
                    val event = RemoveLogOutEvent()
                    event.setRemove(1)
                    EventBus.getDefault().post(event)
                },2000)
            }
        })
        mWebView!!.webViewClient = object : AlvavexWebViewClient(activity, 0, -1, null) {
            // Records the last navigation event: PAGE_STARTED from onPageStarted and
            // PAGE_REDIRECTED from shouldOverrideUrlLoading.
            private var webViewPreviousState: Int = 0
            private val PAGE_STARTED = 0x1
            private val PAGE_REDIRECTED = 0x2

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPreviousState = PAGE_STARTED
            }

            // Marks a redirect but leaves the decision to the superclass.
            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // The spinner hides only when a finish directly follows a start. For example, the
                // sequence start, redirect, finish leaves it showing until a later start is
                // followed by a finish.
                if (webViewPreviousState == PAGE_STARTED) {
                    loadingProgressBar.visibility = View.GONE
                }
                // The exit-login flag is reset before acting, so it takes effect once per setting.
                // The mSingleIssue branch below is nested inside this if, so it runs only on an
                // exit-login finish.
                if (mLoginPreferences?.getExitLogin() == true) {
                    mLoginPreferences?.saveExitLogin(false)
                    if (this@AlvaVexLoginDialogInterface.dialog!= null && this@AlvaVexLoginDialogInterface.dialog.isShowing)
                     dismiss()
                if (mSingleIssue.not()) {
                    if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                        // A non-empty session token ends handling here, which skips the revoke
                        // step.
                        if (mLoginPreferences?.sessionToken!=null && mLoginPreferences?.sessionToken!!.length>0) {
                            return
                        }

                        // The revoke flag is cleared before deleting, and deletion walks a
                        // snapshot copy of the local products, calling deleteIssue on each one.
                        if (mLoginPreferences?.getRevokeIssues()!!) {
                            mLoginPreferences?.saveRevokeIssues(false)
                            val localProductList = ArrayList<ProductInfo>(IssueManager.getInstance()?.getLocalProducts()!!)
                            if (localProductList.size > 0) {
                                for (productInfo in localProductList) {
                                    IssueManager.getInstance()?.deleteIssue(productInfo)
                                }
                            }
                        }
                    }
                }else{
                        // Single-issue apps with the initial page enabled post a visible
                        // SearchPageEvent once a non-empty session token exists.
                        if (resources.getBoolean(R.bool.app_enable_initial_page) && mLoginPreferences != null) {
                            if (mLoginPreferences?.sessionToken!=null && mLoginPreferences?.sessionToken?.length!!>0) {
                                val mSearchPageEvent: SearchPageEvent = SearchPageEvent()
                                mSearchPageEvent.show = true
                                EventBus.getDefault().post(mSearchPageEvent)
                            }
                        }
                    }


                } else if (mLoginPreferences?.getOauthExitLogin()==true) {
                    if(!AlvaVexProgressDialog.checkDialogExists(activity)) {
                        val newFragment = AlvaVexProgressDialog()
                        val arguments = Bundle()
                        arguments.putString("message", resources.getString(R.string.login_page_success))
                        newFragment.arguments = arguments
                        newFragment.show(activity?.supportFragmentManager, AlvaVexProgressDialog.TAG)
                        doAsync {
                            ManageOAuth.getInstance(activity?.applicationContext!!).saveOAuthAccessToken(activity!!,this@AlvaVexLoginDialogInterface.dialog,newFragment)
                        }
                    }
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Blanks the page so the failed content is hidden behind the alert.
                mWebView?.loadUrl("about:blank")
                // Each error builds a new alert and overwrites mAlertDialog. The alert's only
                // button reloads mLoginUrl and closes the alert.
                mAlertDialog = AlertDialog.Builder(activity).create()
                mAlertDialog?.setTitle(resources.getString(R.string.no_internet_dialog_error_title))
                mAlertDialog?.setCancelable(false)
                mAlertDialog?.setCanceledOnTouchOutside(false)
                mAlertDialog?.setMessage(resources.getString(R.string.no_internet_dialog_error_message))
                mAlertDialog?.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.no_internet_dialog_error_button), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        mWebView?.loadUrl(mLoginUrl)
                        dialogInterface.dismiss()
                    }
                })
                mAlertDialog?.show()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
        if (mWebView != null)
            // When the page asks for a custom view, the login URL (not the content URL) is opened
            // in an external viewer.
            mWebView!!.webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                    super.onShowCustomView(view, callback)
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl))
                    startActivity(browserIntent)
                }
            }
        val webSettings = mWebView?.settings
        // When enabled, the page starts at 100% scale with a wide viewport and overview mode.
        if (resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            mWebView?.setInitialScale(100)
            webSettings?.useWideViewPort = true
            webSettings?.loadWithOverviewMode = true
        }
        webSettings?.javaScriptEnabled = true
        // Pinch zoom is allowed, but the on-screen zoom buttons are hidden.
        webSettings?.builtInZoomControls = true
        webSettings?.displayZoomControls = false
        webSettings?.setSupportZoom(true)
        webSettings?.allowFileAccess = true
        webSettings?.domStorageEnabled = true
        mWebView?.loadUrl(mLoginUrl)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Locks to the orientation current at start. onStop releases it.
        lockScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        unlockScreenOrientation()
    }

    override fun onDestroyView() {
        // With a retained instance, clearing the dismiss message before the view is destroyed
        // keeps a configuration change from closing the dialog.
        if (dialog != null && retainInstance)
            dialog.setDismissMessage(null)
        super.onDestroyView()
    }

    private fun lockScreenOrientation() {
        // Any value other than portrait, including undefined, locks to landscape.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (activity != null) {
                activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            if (activity != null) {
                activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    private fun unlockScreenOrientation() {
        if (activity != null) {
            // Hands rotation back to the sensor rather than restoring whatever orientation was
            // requested before.
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }
    companion object {
        const val ALVAVEX_LOGIN_DIALOG = "alvavex_login_dialog"
        /**
         * Argument key that onCreate reads for the URL to load.
         */
        const val ALVAVEX_LOGIN_URL = "alvavex_login_url"
        private const val LOGIN_INITIAL_PAGE="initial_page"
        /**
         * Check whether AlvavexLoginDialogInterface is already being displayed
         *
         * @param manager SupportFragmentManager
         * @return Whether AlvaVexLoginDialogInterface is already being displayed or not
         */
        fun checkDialogExists(manager: FragmentManager?): Boolean {
            // Returns false for a null manager. Otherwise it scans manager.fragments and stops at
            // the first instance of this class.
            var AlvaVexLoginDialogPresent: Boolean = false
            if (manager != null) {
                val mDialogFragment: List<Fragment> = manager.fragments
                for (item: Fragment? in mDialogFragment) {
                    if(item is AlvaVexLoginDialogInterface){
                        AlvaVexLoginDialogPresent= true
                        break
                    }
                }
            }
            return AlvaVexLoginDialogPresent
        }
    }

}
