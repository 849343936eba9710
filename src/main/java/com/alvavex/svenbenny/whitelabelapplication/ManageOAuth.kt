package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.widget.Toast

import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.svenbenny.mibkit.jsevaluator.JsEvaluator
import com.alvavex.svenbenny.mibkit.jsevaluator.JsFileHandler
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.Stage

import de.greenrobot.event.EventBus

import java.io.IOException
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException

import org.jetbrains.anko.doAsync

/**
 * This Class will handle all the OAuth Related Actions
 */
class ManageOAuth private constructor(private val context: Context?) {

    private var script: String? = null

    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var defaultCipher: Cipher? = null
    private var cipherNotInvalidated: Cipher? = null

    companion object {

        private var instance: ManageOAuth? = null
        private var loginPreferences: LoginPreferences? = null

        private const val DEFAULT_KEY_NAME = "default_key"
        private const val KEY_NAME_NOT_INVALIDATED = "key_not_invalidated"
        private const val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"

        private const val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.ManageOAuth"
        private const val PREFS_OAUTH_URL = "oauth_url"
        private const val PREFS_OAUTH_BASE_URL = "oauth_base_url"
        private const val PREFS_OAUTH_USER_ROLE = "oauth_user_role"
        private const val PREFS_FINGERPRINT_ENABLED = "fingerprint_enabled"
        private const val PREFS_PAUSE_STATE = "pause_state"
        private const val PREFS_ORIENTATION_STATE = "orientation_state"

        @Synchronized
        fun getInstance(context: Context?): ManageOAuth {
            if (instance == null) {
                instance = ManageOAuth(context)
                loginPreferences = LoginPreferences(context)
            }
            return instance as ManageOAuth
        }
    }


    /**
     * Initialize Keystore and Cipher for Fingerprint Authentication
     * @param activity Activity from which the method was called
     */
    fun initializeFingerPrintAuth(activity : Activity){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            cipherNotInvalidated = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        }

        val keyguardManager = activity.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val fingerprintManager = activity.applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (keyguardManager.isKeyguardSecure() && fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
            createKey(DEFAULT_KEY_NAME, true)
            createKey(KEY_NAME_NOT_INVALIDATED, false)
        }

    }


    /**
     * Method to get OAuth Access Token by performing an OAuth Authentication Request for the given users credentials
     * @param activity Activity from which the method was called
     * @param dialog AlvaVexLoginDialogInterface
     * @param progressDialog AlvaVexProgressDialog
     */
    fun saveOAuthAccessToken(activity : Activity, dialog: Dialog?, progressDialog: AlvaVexProgressDialog?) {
        val apiService = FulfillmentService.service?.mAppConfig?.baseUrl?.let { ApiUtils.getAPIService(it, null) }
        val call = apiService?.oAuthDetails(ApiUtils.OAUTH_GRANT_TYPE, loginPreferences?.oauthCode, FulfillmentService.service?.mAppConfig?.clientId, FulfillmentService.service?.mAppConfig?.redirectUri, FulfillmentService.service?.mAppConfig?.clientSecret)?.execute()

        if (call != null) {
            if (call.isSuccessful) {

                val oauthDetails = call.body()!!

                if(context!= null) {
                    SharedPrefManager.getInstance(context).saveOAuth(oauthDetails)
                }
                loginPreferences?.saveOauthExitLogin(false)
                saveSessionExpireTime()
                activity.runOnUiThread {
                    getAuthHeader(dialog, activity, progressDialog)
                }
            } else {
                // If dialog is open and auth request fails, display toast message
                if (dialog!=null && dialog.isShowing) {
                    dialog.dismiss()
                    progressDialog?.dismiss()
                    activity.runOnUiThread {
                        Toast.makeText(activity,R.string.revoke_error,Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

    }


    /**
     * Method to save Expiry Time of the Authorization Token by setting the expiry time in UTC format
     */
    private fun saveSessionExpireTime(){
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR,12)
        val convertedDateString = dateFormat.format(cal.time)
        val convertedDate = dateFormat.parse(convertedDateString)
        loginPreferences?.saveOAuthExpiryTime(convertedDate.time)
    }

    /**
     * Method to get OAuth Authorization Header required for API Authorization
     * @param activity Activity from which the method was called
     * @param dialog AlvaVexLoginDialogInterface
     * @param progressDialog AlvaVexProgressDialog
     */
    fun getAuthHeader(dialog: Dialog?, activity : Activity, progressDialog : AlvaVexProgressDialog?){
        val evaluator = JsEvaluator(context)
        script = "var jsEvaluatorResult = ''; "
        buildHeaderScript()
        script = script + "jsEvaluatorResult;"
        evaluator.evaluate(script, object : JsCallback {
            override fun onResult(result: String?) {
                doAsync { getUserRole(result,dialog,activity,progressDialog) }
            }

            override fun onError(errorMessage: String?) {
                // No header can be made: the dialogs close as after a refused sign-in
                activity.runOnUiThread {
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                        progressDialog?.dismissAllowingStateLoss()
                        Toast.makeText(activity,R.string.revoke_error,Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }


    /**
     *Method to generate User Role from the API request and consecutively update the page data
     * @param header OAuth Header
     * @param activity Activity from which the method was called
     * @param dialog AlvaVexLoginDialogInterface
     * @param progressDialog AlvaVexProgressDialog
     */
    private fun getUserRole(header : String? , dialog : Dialog? , activity : Activity , progressDialog : AlvaVexProgressDialog?){
        if(SharedPrefManager.getInstance(activity.applicationContext).oAuth.authorized_consultant_key!= null) {
            val userDetailsResponse = if(FulfillmentService.service?.mAppConfig?.baseUrl!= null) {

                ApiUtils.getAPIService(FulfillmentService.service?.mAppConfig?.baseUrl!!, header).oAuthUserDetails(if (context != null) SharedPrefManager.getInstance(context).oAuth.authorized_consultant_key else null).execute()
            }
            else {
                null
            }
            if (userDetailsResponse != null) {
                if (userDetailsResponse.isSuccessful) {

                    IssueManager.getInstance()!!.clearProducts()
                    val userDetails = userDetailsResponse.body()
                    val userCareerLevel = userDetails?.CareerLevel?.Code
                    saveOAuthUserRole(userCareerLevel)
                    FulfillmentService.service?.setUserRole(userCareerLevel)
                    IssueManager.getInstance()!!.updateProductListWithRole(userCareerLevel)
                    // Delay Closing of Dialogs, on the main thread
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (dialog != null && dialog.isShowing) {
                            dialog.dismiss()
                            progressDialog?.dismissAllowingStateLoss()
                            val showLogOutEvent = ShowLogOutEvent()
                            showLogOutEvent.setShow(1)
                            EventBus.getDefault().post(showLogOutEvent)
                        }
                    }, 2000)
                } else {

                    if (SharedPrefManager.getInstance(activity.applicationContext).oAuth.refresh_token != null && SharedPrefManager.getInstance(activity.applicationContext).oAuth.scope != null) {
                        val apiService = FulfillmentService.service?.mAppConfig?.baseUrl?.let { ApiUtils.getAPIService(it, null) }

                        val call = apiService?.oAuthRefresh(ApiUtils.OAUTH_GRANT_REFRESH_TYPE, if (context != null) SharedPrefManager.getInstance(context).oAuth.refresh_token else null, if (context != null) SharedPrefManager.getInstance(context).oAuth.scope else null, FulfillmentService.service?.mAppConfig?.clientId, FulfillmentService.service?.mAppConfig?.redirectUri, FulfillmentService.service?.mAppConfig?.clientSecret)?.execute()

                        if (call != null) {
                            if (call.isSuccessful) {

                                val oauthDetails = call.body()!!

                                if (context != null) {
                                    SharedPrefManager.getInstance(context).saveOAuth(oauthDetails)
                                }
                                loginPreferences?.saveOauthExitLogin(false)
                                saveSessionExpireTime()
                                activity.runOnUiThread {
                                    getAuthHeader(dialog, activity, progressDialog)
                                }
                            } else {
                                loginPreferences?.clearOAuthDetails()
                                if (context != null) {
                                    SharedPrefManager.getInstance(context).clearOAuth()
                                }
                                clearOAuthDetails()
                                showAlvaVexLoginDialog(activity, oAuthUrl())
                                IssueManager.getInstance()!!.clearProducts()
                                saveOAuthUserRole("Public")
                                FulfillmentService.service?.setUserRole("Public")
                                IssueManager.getInstance()!!.updateProductListWithRole("Public")
                            }
                        }
                    }

                }
            }
        }
    }


    /**
     *Method to generate a script that will evaluated to get the OAuth Authorization Header
     */
    private fun buildHeaderScript(){
        if((if (context != null) {
            SharedPrefManager.getInstance(
                context
            ).oAuth.mac_key }
        else null) != null && SharedPrefManager.getInstance(context!!).oAuth.authorized_consultant_key != null && oAuthBaseUrl()!= null && SharedPrefManager.getInstance(context!!).oAuth.access_token!= null){
            script += JsFileHandler.getInstance().loadJs("crypto-js/crypto-js.js", context)
            script += "; "


            script += "var req_mac_key = '" + SharedPrefManager.getInstance(context!!).oAuth.mac_key
            script += "';"
            script += "var ts = (Math.floor(new Date().getTime() / 1000)).toString();"
            script += "var uri = \"%2FUS%2FPartners%2FConsultant%2F\"+'" + SharedPrefManager.getInstance(context!!).oAuth.authorized_consultant_key
            script += "'+\"%2FCareerLevel%2CNames%2CKeyInformation\";"
            script += "var nonce = \"\";"
            script += "var possible = \"ABCDEF0123456789\";"
            script += "for(var i=0; i<32; i++){"
            script += "nonce += possible.charAt(Math.floor(Math.random() * possible.length));"
            script += "}"
            script += "var method = \"GET\";"
            script += "var host = '" + URL(oAuthBaseUrl()).getHost()
            script += "';"
            script += "var port = \"443\";"
            script += "var nl = \"\\r\\n\";"
            script += "var message = ts+nl+nonce+nl+method+nl+uri+nl+host+nl+port+nl+nl;"
            script += "var hash = CryptoJS.HmacSHA1(message, req_mac_key);"
            script += "var hashInBase64 = CryptoJS.enc.Base64.stringify(hash);"
            script += "var access_token = '" + SharedPrefManager.getInstance(context!!).oAuth.access_token + "';"
            script += "var authstring = 'MAC id=\"'+access_token+'\", ts=\"'+ts+'\", nonce=\"'+nonce+'\", mac=\"'+hashInBase64+'\"';"
            script += "jsEvaluatorResult += '' + authstring; "
        }
    }


    /**
     *Method to check if OAuth Authorization token exists for current user
     * @param activity Activity from which the method was called
     */
    fun checkOAuth(activity : Activity){
        if ((if (context != null) SharedPrefManager.getInstance(
                context
            ).oAuth.access_token else null) == null)  {
            if(!isOrientationChanged()) {
                // If there is not yet a token being granted
                showAlvaVexLoginDialog(activity,oAuthUrl())
            }
        } else {
            if(isTimeExpired() && !isOrientationChanged()){
                loginPreferences?.clearOAuthDetails()
                if(context!= null) {
                    SharedPrefManager.getInstance(context).clearOAuth()
                }
                clearOAuthDetails()
                showAlvaVexLoginDialog(activity,oAuthUrl())
                IssueManager.getInstance()!!.clearProducts()
                saveOAuthUserRole("Public")
                FulfillmentService.service?.setUserRole("Public")
                IssueManager.getInstance()!!.updateProductListWithRole("Public")
            }
            else{
                if(isFingerPrintSensorAvailable(activity)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isFingerPrintEnabled()) {
                        if (!isOrientationChanged()) {
                            showFingerPrintDialog(activity)
                        }
                    }
                    else{
                        if(!isOrientationChanged()) {
                            getAuthHeader(null, activity, null)
                        }
                    }
                } else {
                    if(!isOrientationChanged()) {
                        getAuthHeader(null, activity, null)
                    }
                }
            }
        }
    }

    /**
     *Method to Show Fingerprint Dialog
     * @param activity Activity from which the method was called
     */
    private fun showFingerPrintDialog(activity : Activity){
        if(initCipher(defaultCipher, DEFAULT_KEY_NAME)){
            if(!checkDialogExists((activity as FragmentActivity).supportFragmentManager)) {
                val dialog = FingerPrintAuthenticationDialog()
                dialog.setCryptoObject(FingerprintManager.CryptoObject(defaultCipher))
                dialog.stage = Stage.FINGERPRINT
                dialog.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
            }
        }
    }


    /**
     * This method confirms whether a FingerPrint Sensor exists
     * @param activity Activity from which the method was called
     * @return true if a Fingerprint Sensor exists on the device
     */
    private fun isFingerPrintSensorAvailable(activity: Activity): Boolean{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A device without the sensor has no fingerprint service.
            val fingerprintManager = activity.applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
            return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } else {
            val fingerprintManager = FingerprintManagerCompat.from(activity);
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()
        }

    }


    /**
     * This method shows a AlvaVex OAuth Login Dialog
     * @param activity Activity from which the method was called
     * @param url OAuth URL
     */
    fun showAlvaVexLoginDialog(activity : Activity,url : String?){
        if(!AlvaVexLoginDialogInterface.checkDialogExists((activity as FragmentActivity).supportFragmentManager)) {
            val alvaVexLoginDialogInterface = AlvaVexLoginDialogInterface()
            val args = Bundle()
            args.putString(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_URL, url)
            alvaVexLoginDialogInterface.setArguments(args)
            alvaVexLoginDialogInterface.show(activity.supportFragmentManager, AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
        }
    }


    /**
     * This method confirms whether the authorization token has expired
     * @return true if the Token has expired
     */
    private fun isTimeExpired(): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val cal = Calendar.getInstance()
        val convertedDateString = dateFormat.format(cal.time)
        val convertedDate = dateFormat.parse(convertedDateString)
        val timeDifference = loginPreferences?.let { it.oAuthExpiryTime - convertedDate.time }

        return timeDifference?.let { it < 0 } ?: false
    }


    /**
     * Method to save OAuth details such as OAuth URL and OAuth Base URL in the Shared Preferences
     */
    fun saveOAuthDetails(){
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString(PREFS_OAUTH_URL, FulfillmentService.service?.mAppConfig!!.entireUrl)
        editor?.putString(PREFS_OAUTH_BASE_URL, FulfillmentService.service?.mAppConfig!!.baseUrl)
        editor?.commit()
        FulfillmentService.service?.setOAuthEnabled(context?.resources?.getBoolean(R.bool.app_enable_oauth)!!)

    }


    /*
     * Save OAuth User Role
     */
    fun saveOAuthUserRole(userRole : String?){
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString(PREFS_OAUTH_USER_ROLE,userRole)
        editor?.commit()
    }


    /**
     * Method to get OAuth URL
     * @return OAuth URL
     */
    fun oAuthUrl(): String?{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_OAUTH_URL)!!){
            sharedPreferences.getString(PREFS_OAUTH_URL,null)
        } else {
            null
        }
    }


    /**
     * Method to get OAuth Base URL
     * @return OAuth Base URL
     */
    private fun oAuthBaseUrl(): String?{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_OAUTH_BASE_URL)!!){
            sharedPreferences.getString(PREFS_OAUTH_BASE_URL,null)
        } else {
            null
        }
    }


    /**
     * Method to get OAuth User Role
     * @return OAuth User Role
     */
    fun oAuthUserRole(): String?{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_OAUTH_USER_ROLE)!!){
            sharedPreferences.getString(PREFS_OAUTH_USER_ROLE,null)
        } else {
            null
        }
    }


    /**
     * Method to confirm whether Fingerprint Authentication should be enabled
     * @return true if Fingerprint Authentication enabled
     */
    private fun isFingerPrintEnabled(): Boolean{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_FINGERPRINT_ENABLED)!!){
            sharedPreferences.getBoolean(PREFS_FINGERPRINT_ENABLED,false)
        } else {
            false
        }
    }


    /**
     * Method to save status of Fingerprint Authentication
     * @param isEnabled true if Fingerprint Authentication is enabled
     */
    fun saveFingerPrint(isEnabled : Boolean) {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putBoolean(PREFS_FINGERPRINT_ENABLED, isEnabled)
        editor?.commit()
    }


    /**
     * Method to update PauseState of the Application
     * @return true if Application is on a PauseState
     */
    fun isPauseState(): Boolean{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_PAUSE_STATE)!!){
            sharedPreferences.getBoolean(PREFS_PAUSE_STATE,false)
        } else {
            false
        }
    }

    /**
     * Method to save PauseState of the Application
     * @param check true if Application is on a PauseState
     */
    fun savePauseState(check: Boolean){
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putBoolean(PREFS_PAUSE_STATE,check)
        editor?.commit()
    }


    /**
     * Method to update OrientationState of the Application
     * @return true if Orientation Changed
     */
    fun isOrientationChanged() : Boolean{
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE,Context.MODE_PRIVATE)
        return if(sharedPreferences?.contains(PREFS_ORIENTATION_STATE)!!) {
            sharedPreferences.getBoolean(PREFS_ORIENTATION_STATE, false)
        } else {
            false
        }
    }


    /**
     * Method to save Orientation Changed State of the Application
     * @param check true if Orientation Changed
     */
    fun saveOrientationState(check: Boolean){
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putBoolean(PREFS_ORIENTATION_STATE,check)
        editor?.commit()
    }


    /**
     * Method to clear all Shared Preferences of OAuth Details
     */
    fun clearOAuthDetails(){
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        if(sharedPreferences?.contains(PREFS_FINGERPRINT_ENABLED)!!){
            editor?.remove(PREFS_FINGERPRINT_ENABLED)
            editor?.commit()
        }
        if(sharedPreferences.contains(PREFS_PAUSE_STATE)){
            editor?.remove(PREFS_PAUSE_STATE)
            editor?.commit()
        }
        if(sharedPreferences.contains(PREFS_ORIENTATION_STATE)){
            editor?.remove(PREFS_ORIENTATION_STATE)
            editor?.commit()
        }
        saveOAuthUserRole("Public")
        FulfillmentService.service?.setUserRole("Public")
    }

    /**
     * Initialize the [Cipher] instance with the created key in the [.createKey]
     * method.
     * @param keyName the key name to init the cipher
     * @return `true` if initialization is successful, `false` if the lock screen has
     * been disabled or reset after the key was generated, or if a fingerprint got enrolled after the key
     * is generated.
     */
    private fun initCipher(cipher : Cipher?,keyName : String): Boolean {
        try {
            keyStore?.load(null)
            val key = keyStore?.getKey(keyName, null)
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }

    }


    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     * be invalidated even if a new fingerprint is enrolled. This parameter is only applied on
     * Android N and above.
     */
    fun createKey(keyName: String, invalidatedByBiometricEnrollment: Boolean) {
        try {
            keyStore?.load(null)
            val builder = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
            }
            keyGenerator?.init(builder.build())
            keyGenerator?.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    private fun checkDialogExists(manager: android.support.v4.app.FragmentManager?): Boolean
    {
        if(manager!= null) {
            for (fragment in manager.fragments) {
                if (fragment is FingerPrintAuthenticationDialog) {
                    return true
                }
            }
        }
        return false
    }
}
