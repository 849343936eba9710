package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R

class ZipReaderFragment : BaseFragment() {
    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onActivityCreated reads
     * it.
     */
    lateinit var mWebView: WebView
    /**
     * Written only by ZipReaderWebViewClient, which uses it with loadingFinished to tell a
     * redirect from a finished page.
     */
    internal var redirect = false
    internal var url: String? = null
    internal var loadingFinished = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.zip_reader, container, false)
        mWebView = view.findViewById<WebView>(R.id.webview_zip_reader)
        // Passing true also drops disk-cached files, so edited content files load fresh.
        mWebView.clearCache(true)
        val settings = mWebView.settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.mediaPlaybackRequiresUserGesture = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This switch is static and applies to every WebView in the process, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        settings.javaScriptEnabled = true
        // The scale is a percentage. 1 asks for the smallest zoom, which with overview mode and
        // wide viewport fits the page to the screen width.
        mWebView.setInitialScale(1);
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.setSupportMultipleWindows(true)
        settings.allowContentAccess = true
        settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page pull http subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        mWebView.webViewClient = ZipReaderWebViewClient()
        mWebView.webChromeClient = WebChromeClient()
        mWebView.loadUrl(url)
        return view

    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Without this, onPrepareOptionsMenu is never called and the menu group stays visible.
        setHasOptionsMenu(true)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (activity is AlvaVexActivity) {
                    val activity = activity as AlvaVexActivity
                    activity.toggleScrubberActionBar()
                } else if (activity is ContentReaderActivity) {
                    val activity = activity as ContentReaderActivity
                    activity.toggleActionBar()
                }
                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs.
                return false
            }
        })
        disableTitle()
        showPullToRefresh(false)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments and the path must be non-null and at least 7 characters, or these lines throw.
        url = arguments!!.getString(CONTENT_PATH)
        val s = url!!.substring(0, 7)
        if (s != "file://") {
            url = "file://" + url + "index.html"
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // getPath may return null, and Bundle.putString stores that null.
        outState.putString(ContentFragment.ISSUE_KEY, getPath(url!!))
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val sharedPreferences = activity!!
            .getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        // The view check limits the write to while the layout exists. apply writes in the
        // background.
        if (sharedPreferences != null && url != null && view != null) {
            sharedPreferences
                .edit()
                .putString(ContentFragment.ISSUE_KEY, getPath(url!!))
                .apply()
        }
    }


    override fun onResume() {
        super.onResume()
        val sharedPreferences = activity!!
            .getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Runs the same write as onStop, so the folder is stored again each time the fragment
        // returns to the foreground.
        if (sharedPreferences != null && url != null && view != null) {
            sharedPreferences
                .edit()
                .putString(ContentFragment.ISSUE_KEY, getPath(url!!))
                .apply()
        }
    }

    // Strips the "file://" prefix and the trailing "index.html"; null if the path doesn't end in "index.html"
    private fun getPath(issueUrl: String): String? {
        if (issueUrl.substring(
                issueUrl.length - "index.html".length,
                issueUrl.length
            )
            == "index.html"
        )
            return issueUrl.substring(
                0,
                issueUrl.length - "index.html".length
            )
                .substring(7, issueUrl.substring(
                    0,
                    issueUrl.length - "index.html".length
                ).length)
        else
            return null
    }

    override fun showPullToRefresh(enabled: Boolean) {
        // Only a AlvaVexActivity host reacts; other hosts are left unchanged.
        if (activity is AlvaVexActivity) {
            val activity = activity as AlvaVexActivity
            activity.enablePullTORefresh(enabled)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Hides the whole menuItemGroup while this fragment is shown. A null menu throws.
        menu!!.setGroupVisible(R.id.menuItemGroup, false)
    }

    inner class ZipReaderWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            // A new URL arriving before the previous page finished counts as a redirect.
            if (!loadingFinished) {
                redirect = true
            }

            loadingFinished = false
            view.loadUrl(urlNewString)
            // Loading in this view and returning true keeps navigation inside the fragment instead
            // of handing it to another app.
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadingFinished = false
        }

        /**
         * Trace: tap link A sets loadingFinished false, and a redirect to B before A finishes sets
         * redirect true. A's finish then only clears redirect, and B's finish sets loadingFinished
         * true.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (!redirect) {
                loadingFinished = true
            }

            if (loadingFinished && !redirect) {

            } else {
                redirect = false
            }

        }

        /**
         * These overrides only delegate to WebViewClient, so error handling, resource loads and
         * request interception keep their default behavior.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }
    }

    companion object {

        val TAG = "ZipReaderFragment"
        /**
         * The argument key shared by newInstance and onCreate.
         */
        val CONTENT_PATH = "content_path"

        fun newInstance(contentPath: String?): ZipReaderFragment {
            val f = ZipReaderFragment()

            // Supply index input as an argument.
            val args = Bundle()
            args.putString(CONTENT_PATH, contentPath)
            f.arguments = args

            return f
        }
    }
}
