package ir.ixtanex.android.data.repository

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.db.IxtanexDatabase
import ir.ixtanex.android.data.db.MIGRATION_2_3
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.Pair
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class IxtanexRepository(
    private val ctx: Context,
    // Invoked when the stored session is found to be dead.
    private val onSessionExpired: (() -> Unit)? = null,
) {

    // Detail of the last failed request.
    @Volatile var lastErrorDetail: String? = null

    private val api: IxtanexApi   = ApiClient.create(ctx)
    // Client that does not follow redirects.
    private val apiNoRedirect: IxtanexApi = ApiClient.createNoRedirect(ctx)
    private val prefs: PreferencesManager = PreferencesManager(ctx)

    // Room is opened lazily on first use, not at construction.
    private val db by lazy {
        Room.databaseBuilder(ctx.applicationContext, IxtanexDatabase::class.java, "ixtanex.db")
            .addMigrations(MIGRATION_2_3)
            .build()
    }

    // setLenient so trailing garbage after the top-level value doesn't throw.
    private val gson: Gson = GsonBuilder().setLenient().create()
    /**
     * ignoreUnknownKeys drops extra response fields instead of throwing.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Per-peer last known message id.
    private val knownLast = LinkedHashMap<Long, Long>()

    // In-memory list of chat previews.
    private val chatCache = ArrayList<ChatPreview>()

    private val authMutex = Mutex()

    @Volatile private var lastReloginAttempt = 0L
    @Volatile private var reloginFails = 0

    private val previewCache = HashMap<Long, Pair<Long, String>>()

    /**
     * Extract csrf_token from the home and login page HTML.
     * Tries double-quote, then single-quote, then a CSRF_TOKEN script assignment.
     * Persists a found token; otherwise falls back to the stored one.
     */
    private suspend fun fetchCsrf(): String {
        try {
            val pages = ArrayList<String>()
            // Each page is fetched in its own try, so a failure on the home page still lets the
            // login page be scanned, and the reverse.
            try {
                api.getHomeHtml().body()?.string()?.let { pages.add(it) }
            } catch (e: Exception) {
            }
            try {
                api.getLoginPage().body()?.string()?.let { pages.add(it) }
            } catch (e: Exception) {
            }

            // A capture made only of whitespace counts as no match, so the next pattern is tried.
            fun tokenFrom(pattern: String, html: String): String? =
                Regex(pattern).find(html)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

            // The home page is scanned before the login page, and the first non-blank match wins.
            for (html in pages) {
                val token = tokenFrom("name=\"csrf_token\"\\s+value=\"([^\"]+)\"", html)
                    ?: tokenFrom("name='csrf_token'\\s+value='([^']+)'", html)
                    ?: tokenFrom("CSRF_TOKEN\\s*=\\s*[\"']([^\"']+)[\"']", html)
                if (token != null) {
                    // A failure to persist the token is ignored; the fresh token is still
                    // returned.
                    try {
                        prefs.setCsrf(token)
                    } catch (e: Exception) {
                    }
                    return token
                }
            }
            // Callers get an empty string, never null, when neither page nor prefs has a usable
            // token.
            return prefs.getCsrf()?.takeIf { it.isNotBlank() } ?: ""
        } catch (e: Exception) {
            // Here the stored token is returned even if blank.
            return prefs.getCsrf() ?: ""
        }
    }

}
