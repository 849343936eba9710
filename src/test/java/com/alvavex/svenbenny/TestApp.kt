package com.alvavex.svenbenny

import android.net.Uri
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.AppHost
import standin.BackendStandIn
import java.net.URI
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object TestApp {
    val app get() = RuntimeEnvironment.getApplication()

    /** ManageOAuth and SharedPrefManager keep the first Context they get: forget an earlier test's. */
    fun resetSingletons() {
        for ((type, field) in listOf(ManageOAuth::class.java to "instance", ManageOAuth::class.java to "loginPreferences",
                SharedPrefManager::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    val config get() = FulfillmentService.service!!.mAppConfig!!

    /** What the login page does when the user signs in: the redirect to redirectUri with a code. */
    fun signInRedirect(user: String = "ada"): String {
        val form = FormBody.Builder().add("user", user).add("redirect_uri", config.redirectUri!!).build()
        return OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(config.entireUrl!!).post(form).build()).execute().header("Location")!!
    }

    /** Tokens of a signed-in user, saved as the app saves them, and an unexpired session. */
    fun saveSignInTokens(accessToken: String? = null) {
        val code = Uri.parse(signInRedirect()).getQueryParameter("code")
        val oauth = ApiUtils.getAPIService(config.baseUrl!!, null)
            .oAuthDetails("authorization_code", code, config.clientId, config.redirectUri, config.clientSecret).execute().body()!!
        SharedPrefManager.getInstance(app).saveOAuth(if (accessToken == null) oauth else oauth.copy(access_token = accessToken))
        LoginPreferences(app).saveOAuthExpiryTime(System.currentTimeMillis() + 3600000)
    }

    fun backend() = BackendStandIn(URI(app.getString(R.string.backend_base_url)).port)

    /** The launcher as a user starts it, on a device whose host part AppHost plays. */
    fun start(): AlvaVexActivity {
        resetSingletons()
        AppHost.install(app)
        return Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()
    }
}
