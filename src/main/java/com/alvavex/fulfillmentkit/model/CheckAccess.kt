/*
 * Carries a single boolean, revoked, as an immutable value.
 */
package com.alvavex.fulfillmentkit.model

data class CheckAccess(val revoked: Boolean)
