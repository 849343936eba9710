/*
 * Immutable id, with a nullable product identifier and a nullable name.
 */
package com.alvavex.fulfillmentkit.model

data class Subscription(val id: Long, val product_identifier: String?, val name: String?)
