package com.alvavex.fulfillmentkit.model

/**
 * The publisher's app config. baseUrl is the OAuth API's base and entireUrl the sign-in page.
 */
data class ApplicationConfig(val baseUrl: String?, val clientId: String?, val redirectUri: String?,
                             val clientSecret: String?, val entireUrl: String?)
