/*
 * Stores two token sets, an Auth and an OAuth, in one private SharedPreferences file and reads
 * them back as model objects. Callers get the one shared instance through getInstance, and every
 * accessor reopens the file by name, so all callers see the same stored values. Saving turns the
 * relative expires_in seconds into an absolute epoch-millisecond expiry, so objects read back
 * carry that time rather than a lifetime. Writes use apply, which updates memory at once and
 * writes to disk asynchronously.
 */
package com.alvavex.fulfillmentkit.apicontrol.preferences

import android.content.Context
import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth

class SharedPrefManager private constructor(private val context: Context) {

    /**
     * Missing keys read back as a null token and a zero expiry, which is earlier than any current
     * time.
     */
    val auth: Auth
        get() {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return Auth(
                sharedPreferences.getString("accessToken", null),
                sharedPreferences.getLong("expiresIn", 0)
            )

        }

    fun saveAuth(auth: Auth) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("accessToken", auth.access_token)
        // Example: saving expires_in 3600 at time T stores T + 3,600,000 ms.
        editor.putLong("expiresIn", System.currentTimeMillis() + auth.expires_in * 1000)
        editor.apply()
    }

    val oAuth: OAuth
        get() {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
            return OAuth(
                sharedPreferences.getString("oAuthAccessToken", null),
                sharedPreferences.getLong("oAuthExpiresIn", 0),
                sharedPreferences.getString("oAuthRefreshToken", null),
                sharedPreferences.getString("oAuthAuthorizedConsultantKey", null),
                sharedPreferences.getString("oAuthMacKey", null),
                sharedPreferences.getString("oAuthScope", null)
            )
        }

    fun saveOAuth(oAuth: OAuth) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("oAuthAccessToken", oAuth.access_token)
        editor.putLong("oAuthExpiresIn", System.currentTimeMillis() + oAuth.expires_in * 1000)
        editor.putString("oAuthRefreshToken", oAuth.refresh_token)
        editor.putString("oAuthAuthorizedConsultantKey", oAuth.authorized_consultant_key)
        editor.putString("oAuthMacKey", oAuth.mac_key)
        editor.putString("oAuthScope", oAuth.scope)
        editor.apply()
    }

    /**
     * Leaves the Auth keys as they are; reading oAuth afterwards gives null strings and a zero
     * expiry.
     */
    fun clearOAuth() {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("oAuthAccessToken", null)
        editor.putLong("oAuthExpiresIn", 0)
        editor.putString("oAuthRefreshToken", null)
        editor.putString("oAuthAuthorizedConsultantKey", null)
        editor.putString("oAuthMacKey", null)
        editor.putString("oAuthScope", null)
        editor.apply()
    }

    /**
     * Removes every key in the file, including both the Auth and the OAuth sets.
     */
    fun clear() {
        val sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.clear()
        editor.apply()
    }

    companion object {
        private const val SHARED_PREF_NAME = "shared_pref"
        /**
         * Keeps the Context from the first call; later calls reuse it and ignore their own context
         * argument.
         */
        private var instance: SharedPrefManager? = null

        @Synchronized
        fun getInstance(context: Context): SharedPrefManager {
            if (instance == null) {
                instance = SharedPrefManager(context)
            }
            return instance as SharedPrefManager
        }
    }
}
