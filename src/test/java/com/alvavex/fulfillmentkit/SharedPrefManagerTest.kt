/*
 * Checks that SharedPrefManager stores Auth and OAuth with expires_in turned into an absolute
 * deadline in milliseconds. It also checks that clearOAuth drops only the OAuth tokens, while
 * clear drops both.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefManagerTest {
    @Test fun savesDeadlinesAndClears() {
        // The singleton keeps the first Context it got, so nulling its instance field makes
        // getInstance build one on this test's application.
        SharedPrefManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication())
        val noOAuth = OAuth(null, 0, null, null, null, null)
        val before = System.currentTimeMillis()
        prefs.saveAuth(Auth("a", 3600))
        prefs.saveOAuth(OAuth("t", 60, "r", "k", "m", "s"))
        val after = System.currentTimeMillis()
        assertEquals("a", prefs.auth.access_token)
        // A saved expires_in of 3600 s must read back as save time plus 3,600,000 ms, so
        // subtracting that leaves a time between the two clock readings.
        assertTrue(prefs.auth.expires_in - 3_600_000 in before..after)
        // Only expires_in changes on save, so copying the read deadline into the expected value
        // compares every other field.
        assertEquals(OAuth("t", prefs.oAuth.expires_in, "r", "k", "m", "s"), prefs.oAuth)
        assertTrue(prefs.oAuth.expires_in - 60_000 in before..after)

        prefs.clearOAuth()
        assertEquals(noOAuth, prefs.oAuth)
        assertEquals("a", prefs.auth.access_token)

        prefs.saveOAuth(OAuth("t", 60, "r", "k", "m", "s"))
        prefs.clear()
        assertEquals(Auth(null, 0), prefs.auth)
        assertEquals(noOAuth, prefs.oAuth)
    }
}
