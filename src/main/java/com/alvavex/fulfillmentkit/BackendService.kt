/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which Retrofit turns into a
 * working client at runtime. Most endpoints come in pairs that share one path and one set of
 * headers. The Observable form is for RxJava pipelines and the Call form can be executed or
 * enqueued directly. Paths and query names are built from the companion constants, so changing a
 * constant moves every method that uses it. GET methods attach a cache header, while POST and PUT
 * methods send maps through the configured converter or pass raw RequestBody objects through
 * unchanged.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.model.SubscriptionPurchased
import com.twitter.sdk.android.core.models.User
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface BackendService {
    /**
     * The Observable emits the parsed config, while the Call twin on the next line returns the
     * same request for use outside Rx.
     */
    @GET(APP_CONFIG) @Headers(CACHE_CONTROL) fun getApplicationConfig(): Observable<ApplicationConfig>
    @GET(APP_CONFIG) @Headers(CACHE_CONTROL) fun getApplicationConfigCall(): Call<ApplicationConfig>

    /**
     * Categories have only an Observable form, unlike the paired endpoints around it.
     */
    @GET("categories") @Headers(CACHE_CONTROL) fun categories(): Observable<Categories>

    @GET(ACCESS_REVOKED) @Headers(CACHE_CONTROL) fun getAccessRevoked(): Observable<CheckAccess>
    @GET(ACCESS_REVOKED) @Headers(CACHE_CONTROL) fun getAccessRevokedCall(): Call<CheckAccess>

    @GET(FOLDERS) @Headers(CACHE_CONTROL) fun getFolders(): Observable<Folders>
    @GET(FOLDERS) @Headers(CACHE_CONTROL) fun getFoldersCall(): Call<Folders>

    /**
     * The token is appended as a query parameter, producing library?session_token=<token>.
     */
    @GET(LIBRARY) @Headers(CACHE_CONTROL) fun getLibrary(@Query(SESSION_TOKEN) token: String): Observable<Library>
    @GET(LIBRARY) @Headers(CACHE_CONTROL) fun getLibraryCall(@Query(SESSION_TOKEN) token: String): Call<Library>

    /**
     * The role name replaces {role} in library/{role}. Because encoded is left false, Retrofit
     * URL-encodes the value.
     */
    @GET(LIBRARY_ROLE) @Headers(CACHE_CONTROL) fun getLibraryRole(@Path(ROLE) roleName: String): Observable<Library>
    @GET(LIBRARY_ROLE) @Headers(CACHE_CONTROL) fun getLibraryRoleCall(@Path(ROLE) roleName: String): Call<Library>

    /**
     * With encoded = true, ids is inserted into the path without escaping. The caller must pass a
     * value that is already a valid path segment; a slash inside it would add an extra segment.
     */
    @GET("$ISSUES/{ids}") @Headers("$CACHE_CONTROL")
    fun getIssuesCall(@Path(value = "ids", encoded = true) ids: String): Call<Collection<Issue>>
    @GET("$ISSUES/{ids}") @Headers("$CACHE_CONTROL")
    fun getIssues(@Path(value = "ids", encoded = true) ids: String): Observable<Collection<Issue>>

    /**
     * Sends productId as a query parameter on device/receipt/subscription.
     */
    @GET(SUBSCRIPTION_PURCHASED_DETAILS) @Headers(CACHE_CONTROL)
    fun getSubscriptionDetailsCall(@Query(SUBSCRIPTION_PRODUCT_ID) productId: String): Call<SubscriptionPurchased>

    @GET("$SUBSCRIPTION_PRODUCTS/{ids}") @Headers("$CACHE_CONTROL")
    fun getSubscriptions(@Path(value = "ids", encoded = true) ids: String): Observable<Collection<Subscription>>
    @GET("$SUBSCRIPTION_PRODUCTS/{ids}") @Headers("$CACHE_CONTROL")
    fun getSubscriptionsCall(@Path(value = "ids", encoded = true) ids: String): Call<Collection<Subscription>>

    /**
     * Requests users/show.json with a screen_name query and parses the response into the Twitter
     * SDK User model.
     */
    @GET(USERS_SHOW) @Headers("$CACHE_CONTROL")
    fun getUserDetails(@Query(SCREEN_NAME) screenName: String): Call<User>

    /**
     * @param initialLaunch Sent as a query parameter only when not null.
     * @param sessionToken Application user session token.
     * @return Response status.
     */
    @GET(MY_ACCOUNT) fun myAccount(@Query(INITIAL_LAUNCH) initialLaunch: Int?,
                                   @Query(SESSION_TOKEN) sessionToken: String): Observable<Response<Void>>
    /**
     * Retrofit omits a query parameter whose value is null. With initialLaunch null the URL is
     * my_account?session_token=<token>, and with 1 it is
     * my_account?initial_launch=1&session_token=<token>.
     */
    @GET(MY_ACCOUNT) fun myAccountCall(@Query(INITIAL_LAUNCH) initialLaunch: Int?,
                                   @Query(SESSION_TOKEN) sessionToken: String): Call<Void>

    @PUT(DEVICE) fun updateRegistrationId(@Body id: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    /**
     * The Call twin takes a HashMap, so callers holding a read-only Map must copy it first.
     */
    @PUT(DEVICE) fun updateRegistrationIdCall(@Body id: HashMap<String, Any>): Call<Void>

    /**
     *  Verify Google Play purchases with server.
     */
    @POST(PURCHASES) fun verifyGooglePurchase(@Body receipt: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    @POST(PURCHASES) fun verifyGooglePurchaseCall(@Body receipt: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * Verify Amazon subscriptions with server.
     */
    @POST("$AMAZON/$PURCHASE/$SUBSCRIPTION/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path(value = "sku", encoded = true) sku: String?,
                                         @Body receipt: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    @POST("$AMAZON/$PURCHASE/$SUBSCRIPTION/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path(value = "sku", encoded = true) sku: String?,
                                         @Body receipt: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * Verify Amazon single-issue purchases with server.
     */
    @POST("$AMAZON/$PURCHASE/$ENTITLEMENT/{sku}")
    fun verifyAmazonIssuePurchase(@Path(value = "sku", encoded = true) sku: String?, @Body receipt: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    @POST("$AMAZON/$PURCHASE/$ENTITLEMENT/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path(value = "sku", encoded = true) sku: String?, @Body receipt: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * Resolves to markets/amazon/update_purchases/updates.
     */
    @POST("$AMAZON/$UPDATE/updates") fun updateAmazonPurchases(@Body updates: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    @POST("$AMAZON/$UPDATE/updates") fun updateAmazonPurchasesCall(@Body updates: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * Resolves to purchases/delete.
     */
    @POST("purchases/$DELETE") fun cancelGoogleSubscription(@Body map: Map<String, @JvmSuppressWildcards Any>): Observable<Response<Void>>
    @POST("purchases/$DELETE") fun cancelGoogleSubscriptionCall(@Body map: Map<String, @JvmSuppressWildcards Any>): Call<Void>

    /**
     * Both Long IDs are written into the path. For example, issue 5 and mib 9 give
     * issues/5/mibs/9/download_complete?session_token=<token>.
     */
    @POST("$ISSUES/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadComplete(@Path("issue_id") issueID: Long, @Path("mib_id") mibID: Long, @Query(SESSION_TOKEN) sessionToken: String): Observable<Response<Void>>
    @POST("$ISSUES/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadCompleteCall(@Path("issue_id") issueID: Long, @Path("mib_id") mibID: Long, @Query(SESSION_TOKEN) sessionToken: String): Call<Void>

    /**
     * The body is a prebuilt RequestBody, so Retrofit sends its bytes as they are instead of
     * running a converter.
     */
    @Headers("Content-Type: application/json")
    @POST(EVENTS) fun pushAnalyticsEvents(@Body trackedData: RequestBody): Call<Void>

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST(SOCIAL_LOGIN) fun pushUserSocialLoginData(@Body userData: RequestBody): Call<Void>

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST(SUBSCRIPTION_DETAIL) fun pushSubscriptionData(@Body subsData: RequestBody): Call<Void>

    companion object {
        // The header allows caches to reuse a response for 300 seconds (five minutes). max-stale
        // lets OkHttp's cache serve an expired copy up to 86400 seconds (one day) old.
        const val CACHE_CONTROL = "Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"
        const val APP_CONFIG = "config"
        const val ACCESS_REVOKED = "config/check_access"
        const val FOLDERS = "folders"
        const val LIBRARY = "library"
        const val LIBRARY_ROLE = "library/{role}"
        const val ISSUES = "issues"
        const val SUBSCRIPTION_PRODUCTS = "subscription_products"
        const val UPDATE = "update_purchases"
        const val EVENTS = "events"
        const val SOCIAL_LOGIN = "social_logins"
        const val AMAZON = "markets/amazon"
        const val PURCHASE = "purchase"
        // Used as the path segment for Amazon single-issue purchases, giving
        // markets/amazon/purchase/issue/{sku}.
        const val ENTITLEMENT = "issue"
        const val INITIAL_LAUNCH = "initial_launch"
        const val MY_ACCOUNT = "my_account"
        const val DEVICE = "device"
        const val PURCHASES = "purchases"
        const val DELETE = "delete"
        const val SUBSCRIPTION = "subscription"
        const val USERS_SHOW = "users/show.json"
        const val SCREEN_NAME = "screen_name"
        const val SESSION_TOKEN = "session_token"
        const val ROLE = "role"
        const val SUBSCRIPTION_DETAIL = "subscription_details"
        const val SUBSCRIPTION_PRODUCT_ID = "productId"
        // Composed from SUBSCRIPTION, so it resolves to device/receipt/subscription.
        const val SUBSCRIPTION_PURCHASED_DETAILS = "device/receipt/$SUBSCRIPTION"
    }
}
