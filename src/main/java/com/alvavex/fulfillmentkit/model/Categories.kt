/*
 * Holds a nullable list of category name strings.
 */
package com.alvavex.fulfillmentkit.model

data class Categories(val categories: List<String>?)
