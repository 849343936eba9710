/*
 * Access token with expires_in, which SharedPrefManager saves as an absolute expiry.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class Auth(val access_token: String?, val expires_in: Long)
