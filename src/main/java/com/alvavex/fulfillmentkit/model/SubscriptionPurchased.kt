/*
 * Value holder whose equality and hash depend only on purchase_time. A null time equals another
 * null time and hashes to 0. Since purchase_time is a val initialised to null here, every instance
 * built by this code compares equal.
 */
package com.alvavex.fulfillmentkit.model

class SubscriptionPurchased {
    val purchase_time: String? = null


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check makes a subclass instance unequal even with the same time.
        if (other == null || javaClass != other.javaClass) return false
        val purchased : SubscriptionPurchased = other as SubscriptionPurchased

        return if (purchase_time != null) purchase_time == purchased.purchase_time else purchased.purchase_time == null
    }

    override fun hashCode(): Int {
        return if (purchase_time != null) purchase_time.hashCode() else 0
    }
}
