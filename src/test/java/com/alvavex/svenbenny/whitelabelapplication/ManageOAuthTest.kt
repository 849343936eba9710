package com.alvavex.svenbenny.whitelabelapplication

import android.view.View
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.TestApp.app
import com.alvavex.svenbenny.TestApp.config
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.jsevaluator.JsEvaluator
import com.alvavex.svenbenny.mibkit.jsevaluator.JsFileHandler
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import standin.AppHost
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ManageOAuthTest {
    private val backend = TestApp.backend()
    private lateinit var activity: AlvaVexActivity
    /**
     * Getters, so each use fetches the singletons at that moment rather than values captured
     * before start() ran.
     */
    private val manageOAuth get() = ManageOAuth.getInstance(app)
    private val products get() = IssueManager.getInstance().productList

    @Before
    fun start() {
        activity = TestApp.start()
        // Start is done only when both the folders and the login dialog are there; tests read the
        // dialog right away.
        AppHost.runUntil { IssueManager.getInstance().folderList.count > 0 && loginDialog() != null }
    }

    @After
    fun stop() = backend.stop()

    private fun loginDialog() =
        activity.supportFragmentManager.findFragmentByTag(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG) as AlvaVexLoginDialogInterface?

    private fun finishLoginPage(redirect: String) {
        // The callbacks are played in the order a page load gives them: started, redirect,
        // finished. That way the dialog sees the redirect while the login page is the one loading.
        val webView = loginDialog()!!.mWebView!!
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, config.entireUrl, null)
        client.shouldOverrideUrlLoading(webView, redirect)
        client.onPageFinished(webView, config.entireUrl)
    }

    private fun assertRole(role: String, productIds: List<Long>) {
        // Waits for the role and the exact product id order together, since the role can be set
        // before the list is reloaded; then checks ManageOAuth reports the same role.
        assertTrue(AppHost.runUntil { FulfillmentService.service!!.mUserRole == role && products.data.map { it.id } == productIds })
        assertEquals(role, manageOAuth.oAuthUserRole())
    }

    @Test
    fun signInGivesTheConsultantsRole() {
        val dialog = loginDialog()!!
        assertEquals(config.entireUrl, shadowOf(dialog.mWebView).lastLoadedUrl)
        // Before sign-in, the dialog is expected to load config.entireUrl and show the skip
        // option.
        assertEquals(View.VISIBLE, dialog.view!!.findViewById<View>(R.id.skip_layout).visibility)

        finishLoginPage(TestApp.signInRedirect())
        // A progress dialog is expected while the code is exchanged, and both dialogs are expected
        // gone once the role is set.
        assertTrue(AppHost.runUntil { AlvaVexProgressDialog.checkDialogExists(activity) })
        assertRole("DIR", listOf(101, 102, 103, 104))
        assertTrue(AppHost.runUntil { loginDialog() == null && !AlvaVexProgressDialog.checkDialogExists(activity) })
        assertTrue(SharedPrefManager.getInstance(app).oAuth.access_token != null)
        logOut()
    }

    @Test
    fun savedTokensReenterWithLogOut() {
        TestApp.saveSignInTokens()
        // Starting again with saved tokens is expected to reach DIR without finishing the login
        // page.
        activity = TestApp.start()
        assertRole("DIR", listOf(101, 102, 103, 104))
        logOut()
    }

    /** The menu offers Log out, which forgets the tokens and opens the login dialog again. */
    private fun logOut() {
        // Builds and prepares the options menu as the framework would, so the Log out item's
        // visibility is computed before it is checked.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        val logOut = menu.findItem(R.id.log_out)
        assertTrue(logOut.isVisible)
        activity.onOptionsItemSelected(logOut)
        assertNull(SharedPrefManager.getInstance(app).oAuth.access_token)
        assertTrue(AppHost.runUntil { loginDialog() != null })
    }

    @Test
    fun refusedHeaderRefreshesTheTokens() {
        TestApp.saveSignInTokens("stale")
        manageOAuth.getAuthHeader(null, activity, null)
        assertRole("DIR", listOf(101, 102, 103, 104))
        assertNotEquals("stale", SharedPrefManager.getInstance(app).oAuth.access_token)
    }

    @Test
    fun expiredSessionSignsInAgainAsPublic() {
        // Closes the first dialog, so the one expected at the end is opened by the expired
        // session.
        loginDialog()!!.dismiss()
        AppHost.runUntil { loginDialog() == null }
        TestApp.saveSignInTokens()
        // An expiry one second in the past makes the saved session expired. checkOAuth is then
        // expected to drop the tokens, set Public and show the dialog again.
        LoginPreferences(app).saveOAuthExpiryTime(System.currentTimeMillis() - 1000)
        manageOAuth.checkOAuth(activity)
        assertRole("Public", listOf(101, 102))
        assertNull(SharedPrefManager.getInstance(app).oAuth.access_token)
        assertTrue(AppHost.runUntil { loginDialog() != null })
    }

    @Test
    fun skipSetsThePublicRole() {
        loginDialog()!!.view!!.findViewById<View>(R.id.skip).performClick()
        assertTrue(AppHost.runUntil { AlvaVexProgressDialog.checkDialogExists(activity) })
        assertRole("Public", listOf(101, 102))
        assertTrue(AppHost.runUntil { loginDialog() == null })
    }

    @Test
    fun refusedCodeClosesTheDialogWithAToast() {
        finishLoginPage(config.redirectUri + "?code=unknown")
        assertTrue(AppHost.runUntil { loginDialog() == null })
        assertEquals(app.getString(R.string.revoke_error), ShadowToast.getTextOfLatestToast())
        assertNull(SharedPrefManager.getInstance(app).oAuth.access_token)
    }

    @Test
    fun macIsHmacSha1InJavaScript() {
        // Room for one answer per evaluation; poll waits up to 10 s for each callback.
        val results = ArrayBlockingQueue<String>(2)
        val callback = object : JsCallback {
            override fun onResult(result: String?) { results.add("result " + result) }
            override fun onError(errorMessage: String?) { results.add("error " + errorMessage) }
        }
        JsEvaluator(app).evaluate(JsFileHandler.getInstance().loadJs("crypto-js/crypto-js.js", app) +
            "; CryptoJS.enc.Base64.stringify(CryptoJS.HmacSHA1('abc', 'key'));", callback)
        assertEquals("result T9CyFSdu8S8rPkyOysKBFJi2Vvw=", results.poll(10, TimeUnit.SECONDS))
        JsEvaluator(app).evaluate("undefinedFunction();", callback)
        assertTrue(results.poll(10, TimeUnit.SECONDS)!!.startsWith("error "))
    }

    @Test
    fun postEntriesAreEncodedQueryParameters() {
        // Spaces become %20 and & becomes %26, and the entries keep the LinkedHashMap's order.
        assertEquals("http://h/initial_page?brand_id=a%20b&hardware_id=x%26y",
            MIBUtils.addPostEntriesToUrl("http://h/initial_page", linkedMapOf("brand_id" to "a b", "hardware_id" to "x&y")))
    }
}
