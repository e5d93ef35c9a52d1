/*
 * Acts as one user of the stub server over HTTP, with its own cookie jar holding that user's
 * session. login must come first: it fetches the login page, takes the CSRF token from it into
 * csrf and posts the login form. After that, every call sends the token in the X-CSRF-Token
 * header. send and poll wrap the message endpoints and parse their replies as JSON objects.
 */
package ir.ixtanex.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.FormBody
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** One user's side: its own cookie jar, redirects not followed, the CSRF token scraped from the login page. */
class StubClient(private val base: String) {
    /**
     * With redirects not followed, login returns the server's redirect response itself rather than
     * the page it points to.
     */
    val http = OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager(null, CookiePolicy.ACCEPT_ALL)))
        .followRedirects(false).build()
    var csrf = ""

    fun call(path: String, body: RequestBody? = null): Response =
        http.newCall(Request.Builder().url(base + path).header("X-CSRF-Token", csrf).apply { body?.let { post(it) } }.build()).execute()
    fun text(path: String, body: RequestBody? = null) = call(path, body).use { it.body!!.string() }
    fun form(path: String, vararg kv: Pair<String, Any>) =
        call(path, FormBody.Builder().apply { kv.forEach { (k, v) -> add(k, v.toString()) } }.build())
    /**
     * With no pairs this sends a GET; otherwise it POSTs the pairs as one JSON object.
     */
    fun json(path: String, vararg kv: Pair<String, Any>): JsonObject = JsonParser.parseString(
        if (kv.isEmpty()) text(path) else text(path, gson.toJson(mapOf(*kv)).toRequestBody("application/json".toMediaType()))
    ).asJsonObject

    fun login(user: String, pass: String): Response {
        // The !! throws if the login page carries no csrf_token field.
        csrf = Regex("name=\"csrf_token\" value=\"([^\"]+)\"").find(text("login"))!!.groupValues[1]
        return form("login", "username" to user, "password" to pass, "csrf_token" to csrf)
    }
    fun send(gid: Long, text: String) = JsonParser.parseString(form("send_message.php", "group_id" to gid, "message" to text,
        "csrf_token" to csrf).use { it.body!!.string() }).asJsonObject
    fun poll(gid: Long, lastId: Long = 0) = json("check_new_messages.php?group_id=$gid&last_id=$lastId&last_deleted_id=0" +
        "&edited_after=&reaction_after=&read_min=0")
}
