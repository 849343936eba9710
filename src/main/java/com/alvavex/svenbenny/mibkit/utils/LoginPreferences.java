package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The login state kept in private preferences: the device id, the session token, the OAuth code
 * and expiry, and the flags that the login page sets for the login dialog.
 */
public class LoginPreferences {

    private static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.LoginPreferences";
    private static final String DEVICE_ID = "device_id";
    private static final String SESSION_TOKEN = "session_token";
    private static final String OAUTH_CODE = "oauth_code";
    private static final String OAUTH_EXPIRY_TIME = "oauth_expiry_time";
    private static final String EXIT_LOGIN = "exit_login";
    private static final String OAUTH_EXIT_LOGIN = "oauth_exit_login";
    private static final String REVOKE_ISSUES = "revoke_issues";

    private final SharedPreferences mPreferences;

    public LoginPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A random id made on first use and kept for the install.
     */
    public String getDeviceId() {
        String deviceId = mPreferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public String getSessionToken() {
        return mPreferences.getString(SESSION_TOKEN, "");
    }

    public void saveSessionToken(String sessionToken) {
        mPreferences.edit().putString(SESSION_TOKEN, sessionToken).commit();
    }

    public String getOauthCode() {
        return mPreferences.getString(OAUTH_CODE, null);
    }

    public void saveOauthCode(String code) {
        mPreferences.edit().putString(OAUTH_CODE, code).commit();
    }

    public long getOAuthExpiryTime() {
        return mPreferences.getLong(OAUTH_EXPIRY_TIME, 0);
    }

    public void saveOAuthExpiryTime(long time) {
        mPreferences.edit().putLong(OAUTH_EXPIRY_TIME, time).commit();
    }

    public boolean getExitLogin() {
        return mPreferences.getBoolean(EXIT_LOGIN, false);
    }

    public void saveExitLogin(boolean exitLogin) {
        mPreferences.edit().putBoolean(EXIT_LOGIN, exitLogin).commit();
    }

    public boolean getOauthExitLogin() {
        return mPreferences.getBoolean(OAUTH_EXIT_LOGIN, false);
    }

    public void saveOauthExitLogin(boolean exitLogin) {
        mPreferences.edit().putBoolean(OAUTH_EXIT_LOGIN, exitLogin).commit();
    }

    public boolean getRevokeIssues() {
        return mPreferences.getBoolean(REVOKE_ISSUES, false);
    }

    public void saveRevokeIssues(boolean revokeIssues) {
        mPreferences.edit().putBoolean(REVOKE_ISSUES, revokeIssues).commit();
    }

    /**
     * Forgets the OAuth code, its expiry and its exit flag; the device id and session stay.
     */
    public void clearOAuthDetails() {
        mPreferences.edit().remove(OAUTH_CODE).remove(OAUTH_EXPIRY_TIME).remove(OAUTH_EXIT_LOGIN).commit();
    }
}
