package ir.ixtanex.android.data.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.ixtanex.android.data.local.PreferencesManager
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val DEFAULT_BASE = "https://web.example/"

    /** The server address saved in the preferences (base_url), or null while none is set. */
    @Volatile var savedBaseUrl: String? = null
        private set
    @Volatile private var baseLoaded = false

    internal fun useBaseUrl(url: String?) {
        savedBaseUrl = url?.takeIf { it.isNotBlank() }
        baseLoaded = true
    }

    /** The saved base URL when one is set, else the default; read from the preferences once. */
    fun baseUrl(ctx: Context): String {
        if (!baseLoaded) useBaseUrl(runBlocking { PreferencesManager(ctx).getBaseUrl() })
        return savedBaseUrl ?: DEFAULT_BASE
    }

    /**
     * A single in-memory cookie store is shared by every client built here. Cookies set through
     * create() are therefore visible to createNoRedirect(), getCookies() and restoreCookies().
     */
    private val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    private val lenientGson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * The guard is an application interceptor, so it only sees the final response after redirects
     * are followed. Its 3xx-to-login check can only fire on createNoRedirect() clients.
     */
    private fun OkHttpClient.Builder.addCommon(noRedirect: Boolean = false): OkHttpClient.Builder =
        this.cookieJar(JavaNetCookieJar(cookieManager))
            .addInterceptor(jsonGuardInterceptor)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(!noRedirect)
            .followSslRedirects(!noRedirect)

    /** A plain HTTP client sharing the API's cookies, for downloads. */
    fun httpClient(): OkHttpClient = OkHttpClient.Builder().addCommon().build()

    /** Main API — follows redirects */
    fun create(ctx: Context, baseUrl: String = baseUrl(ctx)): IxtanexApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addCommon().build())
            .addConverterFactory(GsonConverterFactory.create(lenientGson))
            .build()
            .create(IxtanexApi::class.java)

    /** Same API but does NOT follow redirects */
    fun createNoRedirect(ctx: Context, baseUrl: String = baseUrl(ctx)): IxtanexApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addCommon(noRedirect = true).build())
            .addConverterFactory(GsonConverterFactory.create(lenientGson))
            .build()
            .create(IxtanexApi::class.java)

    /**
     * Returns a header string such as "a=1; PHPSESSID=xyz", or "" on failure. When no cookie
     * matches this URI, cookies for every host are returned.
     */
    fun getCookies(baseUrl: String = savedBaseUrl ?: DEFAULT_BASE): String {
        return try {
            val uri = URI(baseUrl)
            val cookies = cookieManager.cookieStore.get(uri)
            if (cookies.isEmpty()) {
                // Fall back: dump all cookies in the store
                val all = cookieManager.cookieStore.cookies
                all.joinToString("; ") { "${it.name}=${it.value}" }
            } else {
                cookies.joinToString("; ") { "${it.name}=${it.value}" }
            }
        } catch (_: Exception) { "" }
    }

    /** Restore raw cookie header string into the cookie jar for the given base URL */
    fun restoreCookies(cookieHeader: String?, baseUrl: String = savedBaseUrl ?: DEFAULT_BASE) {
        if (cookieHeader.isNullOrBlank()) return
        try {
            val uri = URI(baseUrl)
            val host = uri.host ?: return
            // Avoid duplicate/fragmented PHPSESSID values
            val existing = cookieManager.cookieStore.get(uri)
            // Names already stored for this URI take precedence over the header. Each stored name
            // is added here too, so a repeated name later in the same header is skipped.
            val existingNames = existing.map { it.name }.toMutableSet()

            // Accept stricter PHPSESSID format (typical PHP session id is 22-256 chars of [A-Za-z0-9,-])
            val phpsessRegex = Regex("^[A-Za-z0-9,-]{22,256}$")

            // A value stops at ';', whitespace, ',' or '='. For example, "PHPSESSID=abc; t=1"
            // yields two pairs.
            val cookieRegex = Regex("([A-Za-z0-9_-]+)=([^;\\s,=]+)")
            for (match in cookieRegex.findAll(cookieHeader)) {
                val rawName = match.groupValues[1].trim()
                var rawValue = match.groupValues[2].trim()

                // If the value contains the 'PHPSESSID' token (maybe attached to a previous token),
                // take only the part before the token
                if (rawValue.contains("PHPSESSID")) {
                    // For example, "abcPHPSESSID" becomes "abc". A value that starts with the
                    // token becomes empty and is dropped below.
                    rawValue = rawValue.substringBefore("PHPSESSID")
                }

                // Skip if already present
                if (rawName.isEmpty() || existingNames.contains(rawName)) continue

                // Validate PHPSESSID value to avoid storing corrupted/truncated ids
                if (rawName == "PHPSESSID" && !phpsessRegex.matches(rawValue)) {
                    // skip invalid session id
                    continue
                }

                // Skip if value is empty
                if (rawValue.isEmpty()) continue

                try {
                    // HttpCookie throws on reserved attribute names such as Path or Expires. Only
                    // that one pair is skipped.
                    val cookie = HttpCookie(rawName, rawValue).apply {
                        // A host-only cookie with path "/" is sent on every request to this host.
                        domain = host
                        path = "/"
                        version = 0 // Netscape cookie format
                    }
                    cookieManager.cookieStore.add(uri, cookie)
                    existingNames.add(rawName)
                } catch (_: Exception) {
                    // ignore individual cookie failures to avoid crashing
                }
            }
        } catch (_: Exception) {
            // Silently ignore
        }
    }

    /**
     * Removes every cookie for every host, not only the default base.
     */
    fun clearCookies() {
        try { cookieManager.cookieStore.removeAll() } catch (_: Exception) {}
    }

    /**
     * Fallback interceptor: if the server returns an HTML page (redirect, error page,
     * or malformed response) we convert it to a JSON error so API callers can handle it
     * via their normal parsing logic instead of crashing on Gson.
     */
    private val jsonGuardInterceptor = Interceptor { chain ->
        val original = chain.request()
        val response = chain.proceed(original)
        val path = original.url.encodedPath
        // Only apply JSON-conversion heuristics to PHP API-like endpoints (except login/logout, chat and a few other endpoints)
        val shouldGuard = path.endsWith(".php") && !path.endsWith("chat.php") && !path.endsWith("login") && !path.endsWith("logout") && !path.endsWith("create_group.php") && !path.endsWith("invite_user.php") && !path.endsWith("manage_requests.php") && !path.contains("join")
        if (!shouldGuard) return@Interceptor response

        // Helper for creating a JSON error response
        fun jsonError(code: Int, message: String, jsonBody: String): Response {
            // The original headers are kept, except that Content-Type is set to JSON. Code,
            // message and body are replaced.
            return response.newBuilder()
                .code(code)
                .message(message)
                .header("Content-Type", "application/json")
                .body(jsonBody.toResponseBody("application/json".toMediaTypeOrNull()))
                .build()
        }

        // A redirect to a login page means the session is missing or invalid;
        // report it as a JSON "not logged in" error.
        val location = response.header("Location") ?: response.header("location")
        val code = response.code
        // A redirect whose target contains "login" becomes a 401 not_logged_in. Other redirects
        // continue to the body checks.
        if (code in 301..308) {
            if (location != null && location.contains("login")) {
                return@Interceptor jsonError(401, "Unauthorized", "{\"status\":\"error\",\"error\":\"not_logged_in\"}")
            }
            // If there's a redirect but not to login, keep original processing
        }

        // Only consider body-based detection if response has a body
        val originalBody = response.body ?: return@Interceptor response

        val contentType = response.header("Content-Type") ?: ""

        // Peek into body without consuming the original: clone a buffer and read from it
        val source = originalBody.source()
        try {
            // The whole body is buffered in memory. The clone below reads a copy, leaving the
            // original bytes for the converter. If reading fails, the response is returned
            // unchanged.
            source.request(Long.MAX_VALUE) // ensure the whole body is in the buffer
        } catch (_: Exception) {
            // Can't peek — return original
            return@Interceptor response
        }
        val peekBuffer = source.buffer.clone()
        // A decode failure counts as empty text, which leads to the empty_response error.
        val peekString = try { peekBuffer.readUtf8() } catch (_: Exception) { "" }

        // Strip BOM if present
        val contentWithoutBom = if (peekString.startsWith("\ufeff")) peekString.removePrefix("\ufeff") else peekString

        val trimmed = contentWithoutBom.trimStart()
        val looksLikeHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) || trimmed.startsWith("<html", ignoreCase = true) || trimmed.startsWith("<br", ignoreCase = true)
        val isEmpty = trimmed.isEmpty()

        // For example, an empty body gives 500 empty_response. A body starting "<br" (a PHP
        // warning) gives 401 not_logged_in. A text/html body starting with "{" passes through. Any
        // HTML page, including server error pages, is reported as not_logged_in.
        if (looksLikeHtml || isEmpty || (contentType.contains("text/html", ignoreCase = true) && !trimmed.startsWith("{") && !trimmed.startsWith("["))) {
            val errorBody = if (isEmpty) "{\"status\":\"error\",\"error\":\"empty_response\"}" else "{\"status\":\"error\",\"error\":\"not_logged_in\"}"
            return@Interceptor jsonError(if (isEmpty) 500 else 401, if (isEmpty) "Empty" else "Unauthorized", errorBody)
        }

        // If the content still starts with a BOM, strip it by replacing the body with the stripped content
        if (contentWithoutBom.startsWith("\ufeff")) {
            val newBody = contentWithoutBom.removePrefix("\ufeff").toResponseBody(originalBody.contentType())
            return@Interceptor response.newBuilder().body(newBody).build()
        }

        response
    }
}
