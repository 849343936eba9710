/*
 * Checks the backend and OAuth interfaces against a MockWebServer. Each test queues a reply, makes
 * the call and then takes the recorded request, comparing its method and path as one string.
 * Requests are taken in the order they were sent, so every call must be followed by exactly one
 * take. Otherwise a later assertion reads the wrong request.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.apicontrol.client.ApiClient
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.fulfillmentkit.model.SubscriptionPurchased
import com.google.gson.Gson
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Call
import rx.Observable

class BackendServiceTest {
    private val server = MockWebServer()
    /**
     * Lazy, so the client is built only when a test first calls it, with the server's root as its
     * base URL.
     */
    private val backend by lazy { ApiClient.getClient(server.url("/").toString(), null).create(BackendService::class.java) }

    @After fun stop() = server.shutdown()

    private fun reply(body: String = "") = server.enqueue(MockResponse().setBody(body))
    /**
     * The default takes the next recorded request each time route() is called without an argument.
     */
    private fun route(r: RecordedRequest = server.takeRequest()) = "${r.method} ${r.path}"

    @Test fun callsReachTheirRoutesAndParseReplies() {
        reply("""{"baseUrl":"http://o/","clientId":"app","redirectUri":"r","clientSecret":"s","entireUrl":"e"}""")
        assertEquals("app", backend.getApplicationConfigCall().execute().body()!!.clientId)
        server.takeRequest().let {
            assertEquals("GET /config", route(it))
            // The config request carries these cache rules and, since the client was built with
            // null, no Authorization header.
            assertEquals("public, max-age=300, s-maxage=300, max-stale=86400", it.getHeader("Cache-Control"))
            assertNull(it.getHeader("Authorization"))
        }
        reply("""{"issue_ids":[1,2],"entitlements":[2],"deleted_issue_ids":[1]}""")
        assertEquals(listOf(1L), backend.getLibrary("t").toBlocking().single().deleted_issue_ids)
        assertEquals("GET /library?session_token=t", route())
        reply("""[{"id":101,"name":"March","type":1,"product_identifier":"p","release_date":"2026-03-01","position":3}]""")
        // The ids travel comma-joined in one path segment, the same form as the batches that
        // IssueLoadTask builds.
        assertEquals("2026-03-01", backend.getIssuesCall("101,102").execute().body()!!.single().release_date)
        assertEquals("GET /issues/101,102", route())
        reply("""{"foldersData":[{"id":1,"name":"Spring","issue_ids":[101]}]}""")
        assertEquals(listOf(101L), backend.getFolders().toBlocking().single().foldersData!![0].issue_ids)
        assertEquals("GET /folders", route())
        reply()
        // An empty reply still gives 200, and the session token goes into the query rather than
        // the path.
        assertEquals(200, backend.myAccountCall(null, "t").execute().code())
        assertEquals("GET /my_account?session_token=t", route())
        reply()
        backend.notifyDownloadComplete(7, 8, "t").toBlocking().single()
        // Issue 7 and mib 8 fill the two path segments in that order.
        assertEquals("POST /issues/7/mibs/8/download_complete?session_token=t", route())
        reply()
        backend.pushAnalyticsEvents(RequestBody.create(null, "[1]")).execute()
        server.takeRequest().let {
            // The body is made with a null media type, yet the request below carries
            // application/json, so that header does not come from the body.
            assertEquals("POST /events [1]", "${route(it)} ${it.body.readUtf8()}")
            assertEquals("application/json", it.getHeader("Content-Type"))
        }

        // The Authorization string is sent exactly as given. The OAuth routes begin with a slash,
        // so their paths drop the /base/ part, while the subscription route keeps it.
        val api = ApiUtils.getAPIService(server.url("/base/").toString(), "MAC id=\"a\"")
        reply("""{"access_token":"a","expires_in":60,"refresh_token":"r","authorized_consultant_key":"k","mac_key":"m","scope":"s"}""")
        assertEquals("k", api.oAuthDetails("authorization_code", "c", "id", "app://cb", "sec").execute().body()!!.authorized_consultant_key)
        server.takeRequest().let {
            assertEquals("POST /us/oauth/v2/token", route(it))
            assertEquals("grant_type=authorization_code&code=c&client_id=id&redirect_uri=app%3A%2F%2Fcb&client_secret=sec", it.body.readUtf8())
            assertEquals("MAC id=\"a\"", it.getHeader("Authorization"))
        }
        reply("""{"CareerLevel":{"Code":"DIR","Title":"Director","Value":3}}""")
        assertEquals("DIR", api.oAuthUserDetails("a/b").execute().body()!!.CareerLevel.Code)
        // The slash in "a/b" is encoded as %2F, so it stays inside one path segment.
        assertEquals("GET /US/Partners/Consultant/a%2Fb/CareerLevel,Names,KeyInformation", route())
        reply("""{"expiryTimeMillis":"5","autoRenewing":true}""")
        // The reply gives expiryTimeMillis as the string "5", and it is parsed to the number 5.
        assertEquals(5L, api.subscriptionDetails("pkg", "sub", "tok", "at").execute().body()!!.expiryTimeMillis)
        assertEquals("GET /base/androidpublisher/v3/applications/pkg/purchases/subscriptions/sub/tokens/tok?access_token=at", route())
    }

    /**
     * Every map-body method, in both its Call and its Observable form, must reach its route and
     * send the map as the JSON {"k":"v"}.
     */
    @Test fun everyMapBodyCallReachesTheServer() {
        val m = mapOf<String, Any>("k" to "v")
        val amazon = "POST /markets/amazon/"
        val calls = listOf<Pair<String, () -> Any>>(
            "PUT /device" to { backend.updateRegistrationId(m) },
            "PUT /device" to { backend.updateRegistrationIdCall(hashMapOf("k" to "v")) },
            "POST /purchases" to { backend.verifyGooglePurchase(m) },
            "POST /purchases" to { backend.verifyGooglePurchaseCall(m) },
            "${amazon}purchase/subscription/s1" to { backend.verifyAmazonSubscriptionPurchase("s1", m) },
            "${amazon}purchase/subscription/s1" to { backend.verifyAmazonSubscriptionPurchaseCall("s1", m) },
            "${amazon}purchase/issue/s1" to { backend.verifyAmazonIssuePurchase("s1", m) },
            "${amazon}purchase/issue/s1" to { backend.verifyAmazonIssuePurchaseCall("s1", m) },
            "${amazon}update_purchases/updates" to { backend.updateAmazonPurchases(m) },
            "${amazon}update_purchases/updates" to { backend.updateAmazonPurchasesCall(m) },
            "POST /purchases/delete" to { backend.cancelGoogleSubscription(m) },
            "POST /purchases/delete" to { backend.cancelGoogleSubscriptionCall(m) })
        for ((expected, call) in calls) {
            reply()
            // A Call is executed and an Observable is blocked on, so both kinds send their request
            // before it is taken.
            when (val c = call()) { is Call<*> -> c.execute(); is Observable<*> -> c.toBlocking().single() }
            val r = server.takeRequest()
            assertEquals("$expected {\"k\":\"v\"}", "${route(r)} ${r.body.readUtf8()}")
        }
    }

    /**
     * Equality and hashCode depend only on purchase_time. With "{}" that field is null: two nulls
     * are equal, while a null and a set time are unequal in either order.
     */
    @Test fun subscriptionPurchasedEqualsByPurchaseTime() {
        fun sp(t: String?) = Gson().fromJson(if (t == null) "{}" else """{"purchase_time":"$t"}""", SubscriptionPurchased::class.java)
        assertEquals(sp("1"), sp("1"))
        assertEquals(sp("1").hashCode(), sp("1").hashCode())
        assertEquals(sp(null), sp(null))
        assertNotEquals(sp("1"), sp("2"))
        assertNotEquals(sp("1"), sp(null))
        assertNotEquals(sp(null), sp("1"))
    }
}
