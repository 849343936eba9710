/*
 * User record that carries only a nested CareerLevel.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuthUser(val CareerLevel : CareerLevel)
