/*
 * Stand-in for the servers the app talks to, which are not rebuilt here: the fulfillment backend
 * and the OAuth sign-in server. It listens on loopback at the port of the app's backend_base_url
 * setting and answers from backend.json and login.html beside it. Codes and refresh tokens it
 * issued are exchanged for new tokens, and the consultant call is answered only for a MAC header
 * signed with a mac_key it issued.
 */
package standin

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStandIn(port: Int) : Dispatcher() {

    val data = JsonParser().parse(resource("backend.json")).asJsonObject
    private val server = MockWebServer()
    /** What each issued code, refresh token or access token stands for. */
    private val codes = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val macKeys = HashMap<String, String>()
    private val accessUsers = HashMap<String, String>()

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments()
        return when {
            path == listOf("config") -> json(data.get("config"))
            path == listOf("config", "check_access") -> json(data.get("check_access"))
            path == listOf("folders") -> json(data.get("folders"))
            path[0] == "library" -> json(data.getAsJsonObject("libraries").get(path.getOrElse(1) { "" }))
            path[0] == "issues" && path.size == 2 -> {
                val ids = path[1].split(",")
                json(data.getAsJsonArray("issues").filter { issue -> issue.asJsonObject.get("id").asString in ids })
            }
            path == listOf("login", "authorize") && request.method == "GET" ->
                MockResponse().setBody(resource("login.html").replace("{redirect_uri}", url.queryParameter("redirect_uri") ?: ""))
            path == listOf("login", "authorize") -> signIn(form(request))
            path == listOf("us", "oauth", "v2", "token") -> token(form(request))
            path.size == 5 && path[0] == "US" && path[2] == "Consultant" -> consultant(request, url)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The login form: a known user is sent back to the redirect URI with a new code. */
    private fun signIn(form: Map<String, String>): MockResponse {
        val user = form["user"]
        if (user == null || !data.getAsJsonObject("users").has(user)) {
            return MockResponse().setResponseCode(401)
        }
        val code = UUID.randomUUID().toString()
        codes[code] = user
        return MockResponse().setResponseCode(302).setHeader("Location", "${form["redirect_uri"]}?code=$code")
    }

    private fun token(form: Map<String, String>): MockResponse {
        val config = data.getAsJsonObject("config")
        val user = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])
            "refresh_token" -> refreshTokens[form["refresh_token"]]
            else -> null
        }
        if (user == null || form["client_id"] != config.get("clientId").asString || form["client_secret"] != config.get("clientSecret").asString) {
            return MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}")
        }
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        val macKey = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = user
        macKeys[accessToken] = macKey
        accessUsers[accessToken] = user
        return json(mapOf("access_token" to accessToken, "expires_in" to 3600, "refresh_token" to refreshToken,
            "authorized_consultant_key" to consultantKey(user), "mac_key" to macKey, "scope" to "consultant"))
    }

    /** The consultant's career level, for a MAC header signed with the key issued with its token. */
    private fun consultant(request: RecordedRequest, url: HttpUrl): MockResponse {
        val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(request.getHeader("Authorization") ?: "")
            .associate { it.groupValues[1] to it.groupValues[2] }
        val accessToken = fields["id"]
        val macKey = macKeys[accessToken] ?: return MockResponse().setResponseCode(401)
        val user = accessUsers[accessToken]!!
        val message = listOf(fields["ts"], fields["nonce"], request.method, URLEncoder.encode(url.encodedPath(), "UTF-8"),
            request.getHeader("Host")!!.substringBefore(":"), "443", "").joinToString("") { it + "\r\n" }
        val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1")) }
        val mac = Base64.encodeToString(hmac.doFinal(message.toByteArray()), Base64.NO_WRAP)
        if (mac != fields["mac"] || url.pathSegments()[3] != consultantKey(user)) {
            return MockResponse().setResponseCode(401)
        }
        val body = JsonObject()
        body.add("CareerLevel", data.getAsJsonObject("users").getAsJsonObject(user).get("CareerLevel"))
        return json(body)
    }

    private fun consultantKey(user: String) = data.getAsJsonObject("users").getAsJsonObject(user).get("consultant_key").asString

    private fun form(request: RecordedRequest): Map<String, String> =
        HttpUrl.get("http://form/?" + request.body.readUtf8()).let { url -> url.queryParameterNames().associateWith { url.queryParameter(it)!! } }

    private fun json(body: Any?): MockResponse =
        if (body == null) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    private fun resource(name: String) = javaClass.getResource(name)!!.readText()
}
