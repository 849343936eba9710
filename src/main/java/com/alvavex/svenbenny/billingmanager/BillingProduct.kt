package com.alvavex.svenbenny.billingmanager

/**
 * A product's details as the store gives them.
 */
data class BillingProduct(val productIdentifier: String, val price: String?, val isPurchased: Boolean)
