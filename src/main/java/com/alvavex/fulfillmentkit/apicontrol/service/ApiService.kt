/*
 * Declares Retrofit endpoints that turn method calls into HTTP requests. One refreshes an access
 * token, one reads a subscription purchase using that token as the access_token query, and three
 * talk to a second OAuth token path for code exchange, refresh and user lookup. Each method
 * returns an unexecuted Call, so the caller chooses execute or enqueue. The base URL the service
 * was built with decides which host every path goes to.
 */
package com.alvavex.fulfillmentkit.apicontrol.service

import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthUser
import com.alvavex.fulfillmentkit.apicontrol.model.Subscription

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    //01. get access token
    @FormUrlEncoded
    @POST("o/oauth2/token")
    fun accessToken(@Field("grant_type") grant_type: String?,
                    @Field("client_id") clientId: String?,
                    @Field("refresh_token") refreshToken: String?): Call<Auth>


    //02. get subscription details
    //GEThttps://www.googleapis.com/androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}
    @GET("androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}")
    fun subscriptionDetails(@Path("packageName") packageName: String?,
                            @Path("subscriptionId") subscriptionId: String?,
                            @Path("token") purchaseToken: String?,
                            @Query("access_token") accessToken: String?): Call<Subscription>


    /**
     * Exchanges an authorization code for an OAuth body. The leading slash makes Retrofit resolve
     * from the host root, dropping any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/us/oauth/v2/token")
    fun oAuthDetails(@Field("grant_type") grant_type: String?,
                     @Field("code") code: String?,
                     @Field("client_id") client_id: String?,
                     @Field("redirect_uri") redirect_uri: String?,
                     @Field("client_secret") client_secret: String?
    ): Call<OAuth>


    /**
     * Takes no token parameter, so any authorization has to come from how the client behind this
     * service was built.
     */
    @GET("/US/Partners/Consultant/{authorizedConsultantKey}/CareerLevel,Names,KeyInformation")
    fun oAuthUserDetails(@Path("authorizedConsultantKey") authorizedConsultantKey: String?): Call<OAuthUser>


    @FormUrlEncoded
    @POST("/us/oauth/v2/token")
    fun oAuthRefresh(@Field("grant_type") grant_type: String?,
                     @Field("refresh_token") refresh_token: String?,
                     @Field("scope") scope: String?,
                     @Field("client_id") client_id: String?,
                     @Field("redirect_uri") redirect_uri: String?,
                     @Field("client_secret") client_secret: String?
    ): Call<OAuth>
}
