/*
 * Runs the fingerprint scan only while the dialog is in the foreground: onResume starts it with a
 * new cancellation signal and onPause cancels that signal, so each return to the screen starts a
 * fresh scan. The status view reports misses and errors while the scan runs. setCryptoObject has
 * to be called before the dialog first resumes, because onResume hands whatever object is set at
 * that moment to the scan.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Asks for a fingerprint with the crypto object that ManageOAuth made. On success fingerprint
 * re-entry is enabled and the sign-in goes on to the authorization header.
 */
class FingerPrintAuthenticationDialog : DialogFragment() {

    var stage = Stage.FINGERPRINT
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var cancellationSignal: CancellationSignal? = null
    private var status: TextView? = null

    fun setCryptoObject(cryptoObject: FingerprintManager.CryptoObject) {
        this.cryptoObject = cryptoObject
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(R.string.fingerprint_title)
        val view = inflater.inflate(R.layout.fingerprint_dialog, container, false)
        status = view.findViewById(R.id.fingerprint_status)
        view.findViewById<View>(R.id.fingerprint_cancel).setOnClickListener { dismiss() }
        return view
    }

    override fun onResume() {
        super.onResume()
        // A new signal each time, because a signal that onPause has cancelled stays cancelled and
        // cannot start another scan.
        val signal = CancellationSignal()
        cancellationSignal = signal
        val fingerprintManager = activity!!.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        fingerprintManager.authenticate(cryptoObject, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                // The activity is held in a local before dismiss, so that getAuthHeader still
                // receives it once the dialog has gone.
                val activity = activity!!
                val manageOAuth = ManageOAuth.getInstance(activity.applicationContext)
                manageOAuth.saveFingerPrint(true)
                dismiss()
                manageOAuth.getAuthHeader(null, activity, null)
            }

            // A finger that does not match only updates the text; the scan keeps listening.
            override fun onAuthenticationFailed() {
                status?.setText(R.string.fingerprint_not_recognized)
            }

            // The scan has stopped, so the message the system gives is shown as it is.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                status?.text = errString
            }
        }, null)
    }

    override fun onPause() {
        super.onPause()
        cancellationSignal?.cancel()
    }
}
