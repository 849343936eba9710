/*
 * Holds the base URLs and form values used with ApiService, and builds a service bound to one base
 * URL with an optional header. GRANT_TYPE, CLIENT_ID and REFRESH_TOKEN line up with accessToken's
 * three fields.
 */
package com.alvavex.fulfillmentkit.apicontrol.utils

import com.alvavex.fulfillmentkit.apicontrol.client.ApiClient
import com.alvavex.fulfillmentkit.apicontrol.service.ApiService

object ApiUtils {
    const val SUBSCRIPTION_URL = "https://www.googleapis.com/"  // subscription

    const val AUTHORIZATION_URL = "https://accounts.google.com/"
    const val GRANT_TYPE = "refresh_token"
    const val CLIENT_ID = "CLIENT_ID_PLACEHOLDER"
    const val REFRESH_TOKEN =
        "REFRESH_TOKEN_PLACEHOLDER"


    /**
     * Matches the grant_type of oAuthDetails, while OAUTH_GRANT_REFRESH_TYPE matches oAuthRefresh.
     */
    const val OAUTH_GRANT_TYPE  = "authorization_code"
    const val OAUTH_GRANT_REFRESH_TYPE  = "refresh_token"

    fun getAPIService(baseUrl: String, header: String?): ApiService {
        return ApiClient.getClient(baseUrl, header).create(ApiService::class.java)
    }
}
