/*
 * Groups three nullable lists of Long ids: issue_ids, entitlements and deleted_issue_ids.
 */
package com.alvavex.fulfillmentkit.model

data class Library(val issue_ids: List<Long>?, val entitlements: List<Long>?, val deleted_issue_ids: List<Long>?)
