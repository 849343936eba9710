/*
 * OAuth token set; expires_in is in seconds when saved but comes back from SharedPrefManager as
 * epoch milliseconds.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuth(val access_token: String?, val expires_in: Long,
                 val refresh_token: String?, val authorized_consultant_key: String?,
                 val mac_key: String?, val scope: String?)
