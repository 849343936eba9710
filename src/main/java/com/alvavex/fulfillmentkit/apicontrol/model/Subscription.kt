package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * Subscription state: an expiry timestamp and whether it renews automatically.
 */
data class Subscription(val expiryTimeMillis: Long, val autoRenewing: Boolean)
