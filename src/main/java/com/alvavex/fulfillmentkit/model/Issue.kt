package com.alvavex.fulfillmentkit.model

/**
 * release_date is ISO 8601 (yyyy-MM-dd), so dates order as strings. type 1 issues are free.
 */
data class Issue(val id: Long, val name: String?, val type: Int, val product_identifier: String?,
                 val release_date: String?, val position: Int)
