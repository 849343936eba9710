/*
 * Robolectric tests of the fingerprint step that ManageOAuth.checkOAuth takes on a signed-in
 * session. With hardware, an enrolled fingerprint, a secure keyguard and the permission set on
 * Robolectric's shadows, FingerPrintAuthenticationDialog is expected to show. It should report a
 * failed read in its status text, then close after a good read, set the DIR role and store
 * fingerprint_enabled. Without those settings, or without the fingerprint system service, the
 * header flow is expected to run at once with no dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.widget.TextView
import com.alvavex.svenbenny.TestApp
import com.alvavex.svenbenny.TestApp.app
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import standin.AppHost

@RunWith(RobolectricTestRunner::class)
class FingerPrintAuthenticationDialogTest {
    private val backend = TestApp.backend()
    /**
     * Extracted per test instance; its flags stay unset unless a test sets them, which the test
     * without a sensor relies on.
     */
    private val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
    private lateinit var activity: AlvaVexActivity

    @After
    fun stop() = backend.stop()

    private fun checkOAuthSignedIn() {
        activity = TestApp.start()
        // Tokens are saved only after the folders have loaded, then checkOAuth runs on that
        // signed-in state.
        AppHost.runUntil { IssueManager.getInstance().folderList.count > 0 }
        TestApp.saveSignInTokens()
        ManageOAuth.getInstance(app).checkOAuth(activity)
    }

    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("FingerPrintAuthenticationDialog") as FingerPrintAuthenticationDialog?

    private fun assertHeaderFlowGivesRole() =
        assertTrue(AppHost.runUntil { FulfillmentService.service!!.mUserRole == "DIR" })

    @Test
    fun fingerprintReentry() {
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setHasEnrolledFingerprints(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        checkOAuthSignedIn()
        // Waits until the dialog is resumed, not just added, before fingerprint events are sent.
        assertTrue(AppHost.runUntil { dialog()?.isResumed == true })

        fingerprints.authenticationFails()
        // Runs the posted failure callback so the status text is updated before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.fingerprint_not_recognized), dialog()!!.view!!.findViewById<TextView>(R.id.fingerprint_status).text)

        fingerprints.authenticationSucceeds()
        assertHeaderFlowGivesRole()
        assertNull(dialog())
        // The flag is read from the preferences file named after ManageOAuth's full class name.
        assertTrue(app.getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.ManageOAuth", Context.MODE_PRIVATE)
            .getBoolean("fingerprint_enabled", false))
    }

    @Test
    fun withoutSensorTheHeaderFlowStartsAtOnce() {
        checkOAuthSignedIn()
        assertHeaderFlowGivesRole()
        assertNull(dialog())
    }

    @Test
    fun withoutFingerprintServiceTheHeaderFlowStartsAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        // With the permission granted but the service removed, the missing service is the only
        // thing keeping the dialog away.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.FINGERPRINT_SERVICE)
        checkOAuthSignedIn()
        assertHeaderFlowGivesRole()
        assertNull(dialog())
    }
}
