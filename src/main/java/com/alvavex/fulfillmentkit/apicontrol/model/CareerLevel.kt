/*
 * Career level record with a code, a title and an integer value.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CareerLevel(
    val Code: String?,
    val Title: String?,
    val Value: Int
)
