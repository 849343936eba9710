package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

/**
 * Turns the login page's redirects into what the login dialog reads: the redirect to the app
 * config's redirectUri carrying a code, and a URL carrying a session token. Every other URL loads
 * in the view.
 */
public class AlvavexWebViewClient extends WebViewClient {

    protected final Activity mActivity;

    /**
     * The page index, block position and vertical id place a client inside an issue page; the
     * login page has none of them.
     */
    public AlvavexWebViewClient(Activity activity, int pageIndex, int blockPosition, String verticalId) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        LoginPreferences preferences = new LoginPreferences(mActivity);
        ApplicationConfig config = FulfillmentService.service != null ? FulfillmentService.service.mAppConfig : null;
        String code = uri.getQueryParameter("code");
        String sessionToken = uri.getQueryParameter("session_token");
        if (code != null && config != null && config.getRedirectUri() != null && url.startsWith(config.getRedirectUri())) {
            preferences.saveOauthCode(code);
            preferences.saveOauthExitLogin(true);
        } else if (sessionToken != null) {
            preferences.saveSessionToken(sessionToken);
            preferences.saveExitLogin(true);
        } else {
            view.loadUrl(url);
        }
        return true;
    }
}
