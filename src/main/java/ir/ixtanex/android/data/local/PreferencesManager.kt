/*
 * Stores the session, a cached account profile, remember-me credentials, theme, server address and
 * lock settings in one Preferences DataStore. Each suspend getter maps the data flow and takes
 * first() for a single current snapshot, while the flow properties and get...Flow functions emit
 * again on every change. Each setter is one edit call, applied as a single atomic write.
 * clearSession also asks ApiClient to drop its cookies, and setBaseUrl passes the new address to
 * ApiClient after saving it.
 */
package ir.ixtanex.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ir.ixtanex.android.data.api.ApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Kept at top level so every PreferencesManager built from a Context reaches the same DataStore
 * for this file, which the delegate creates once per process.
 */
private val Context.ds: DataStore<Preferences> by preferencesDataStore(name = "ixtanex_prefs")

class PreferencesManager(private val ctx: Context) {

    // These strings are the stored key names, so renaming one makes earlier saved values
    // unreadable; the separate flow classes read these public keys directly.
    companion object {
        val KEY_SESSION = stringPreferencesKey("session_cookie")
        val KEY_CSRF = stringPreferencesKey("csrf_token")
        val KEY_USER_ID = longPreferencesKey("user_id")
        val KEY_USERNAME = stringPreferencesKey("username")
        val KEY_THEME = stringPreferencesKey("theme")
        val KEY_BASE_URL = stringPreferencesKey("base_url")
        // 'Remember me' storage
        val KEY_REMEMBER_USER = stringPreferencesKey("remember_user")
        val KEY_REMEMBER_PASS = stringPreferencesKey("remember_pass")
        val KEY_REMEMBER_FLAG = booleanPreferencesKey("remember_flag")
        // Lock / biometric settings
        val KEY_LOCK_ENABLED = booleanPreferencesKey("lock_enabled")
        val KEY_LOCK_CODE = stringPreferencesKey("lock_code")
        val KEY_LOCK_BIOMETRIC = booleanPreferencesKey("lock_biometric")
    }

    // Emits null until a theme has been saved, then the stored string after every change.
    val themeFlow: Flow<String?> = ctx.ds.data.map { it[KEY_THEME] }

    // Account-cache keys, written together by cacheAccount and read back by getCachedAccount.
    internal val KEY_FULLNAME = stringPreferencesKey("fullname")
    internal val KEY_PROFILE = stringPreferencesKey("profile_path")
    internal val KEY_EMAIL = stringPreferencesKey("email")
    internal val KEY_VERIFIED = booleanPreferencesKey("is_verified")
    internal val KEY_OFFICIAL = booleanPreferencesKey("is_official")
    internal val KEY_BADGE_NAME = stringPreferencesKey("badge_name")
    internal val KEY_BADGE_COLOR = stringPreferencesKey("badge_color")
    internal val KEY_BADGE_PHOTO = stringPreferencesKey("badge_photo")
    internal val KEY_BADGE_DISPLAY = stringPreferencesKey("badge_display")

    val lockEnabledFlow: Flow<Boolean> = ctx.ds.data.map { it[KEY_LOCK_ENABLED] ?: false }
    // Unlike getLockCodeFlow, this emits null rather than an empty string when no code is set.
    val lockCodeFlow: Flow<String?> = ctx.ds.data.map { it[KEY_LOCK_CODE] }
    val lockBiometricFlow: Flow<Boolean> = ctx.ds.data.map { it[KEY_LOCK_BIOMETRIC] ?: false }

    // The same settings without nulls ("system", "" when unset), for MainActivity's root content.
    @JvmName("themeOrSystemFlow") fun getThemeFlow(): Flow<String> = ThemeFlow(ctx.ds.data)
    // The JvmName annotations are needed because a property such as lockEnabledFlow already
    // compiles to a JVM getter named getLockEnabledFlow, which would clash with this function's
    // signature.
    @JvmName("lockEnabledOrOffFlow") fun getLockEnabledFlow(): Flow<Boolean> = LockEnabledFlow(ctx.ds.data)
    @JvmName("lockCodeOrEmptyFlow") fun getLockCodeFlow(): Flow<String> = LockCodeFlow(ctx.ds.data)
    @JvmName("lockBiometricOrOffFlow") fun getLockBiometricFlow(): Flow<Boolean> = LockBiometricFlow(ctx.ds.data)

    suspend fun saveSession(cookie: String, csrf: String, userId: Long, username: String) {
        // All four values go in one edit, so a reader never sees a cookie without its matching
        // user id.
        ctx.ds.edit { prefs ->
            prefs[KEY_SESSION] = cookie
            prefs[KEY_CSRF] = csrf
            prefs[KEY_USER_ID] = userId
            prefs[KEY_USERNAME] = username
        }
    }

    suspend fun clearSession() {
        // KEY_USERNAME, KEY_EMAIL, KEY_VERIFIED and KEY_OFFICIAL are not removed here, so
        // getCachedAccount still returns an entry afterwards, with blank name, picture and badge
        // fields.
        ctx.ds.edit { prefs ->
            prefs.remove(KEY_SESSION)
            prefs.remove(KEY_CSRF)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_FULLNAME)
            prefs.remove(KEY_PROFILE)
            prefs.remove(KEY_BADGE_NAME)
            prefs.remove(KEY_BADGE_COLOR)
            prefs.remove(KEY_BADGE_PHOTO)
            prefs.remove(KEY_BADGE_DISPLAY)
        }
        // Also clear network cookies
        try {
            // Any exception from clearing cookies is ignored; the preference removals above are
            // already committed by then.
            ApiClient.clearCookies()
        } catch (_: Exception) {}
    }

    // first() reads the current snapshot once and stops collecting, giving null if no session was
    // saved.
    suspend fun getSession(): String? = ctx.ds.data.map { it[KEY_SESSION] }.first()
    suspend fun getCsrf(): String? = ctx.ds.data.map { it[KEY_CSRF] }.first()
    suspend fun setCsrf(token: String) {
        ctx.ds.edit { it[KEY_CSRF] = token }
    }
    suspend fun getUserId(): Long = ctx.ds.data.map { it[KEY_USER_ID] ?: 0L }.first()

    suspend fun setUserId(id: Long) {
        ctx.ds.edit { it[KEY_USER_ID] = id }
    }
    suspend fun getTheme(): String? = ctx.ds.data.map { it[KEY_THEME] }.first()
    suspend fun setTheme(theme: String) {
        ctx.ds.edit { it[KEY_THEME] = theme }
    }
    suspend fun getBaseUrl(): String? = ctx.ds.data.map { it[KEY_BASE_URL] }.first()
    // The API clients and cookies built after this call use the new address.
    suspend fun setBaseUrl(url: String) {
        ctx.ds.edit { it[KEY_BASE_URL] = url }
        // The address is saved before ApiClient switches, so it stays stored even if useBaseUrl
        // throws.
        ApiClient.useBaseUrl(url)
    }
    suspend fun getUsername(): String? = ctx.ds.data.map { it[KEY_USERNAME] }.first()

    // Null optional fields are stored as empty strings, so getCachedAccount cannot tell a null
    // from an empty value afterwards.
    suspend fun cacheAccount(username: String, fullname: String, profile: String?, email: String? = null, isVerified: Boolean = false, isOfficial: Boolean = false, badgeName: String? = null, badgeColor: String? = null, badgePhoto: String? = null, badgeDisplay: String? = null) {
        ctx.ds.edit { prefs ->
            prefs[KEY_USERNAME] = username
            prefs[KEY_FULLNAME] = fullname
            prefs[KEY_PROFILE] = profile ?: ""
            prefs[KEY_EMAIL] = email ?: ""
            prefs[KEY_VERIFIED] = isVerified
            prefs[KEY_OFFICIAL] = isOfficial
            prefs[KEY_BADGE_NAME] = badgeName ?: ""
            prefs[KEY_BADGE_COLOR] = badgeColor ?: ""
            prefs[KEY_BADGE_PHOTO] = badgePhoto ?: ""
            prefs[KEY_BADGE_DISPLAY] = badgeDisplay ?: ""
        }
    }

    // A missing username marks the cache as empty and yields null; every other missing field falls
    // back to an empty string or false.
    suspend fun getCachedAccount(): AccountInfoCached? = ctx.ds.data.map { p ->
        val username = p[KEY_USERNAME] ?: return@map null
        AccountInfoCached(
            username = username,
            fullname = p[KEY_FULLNAME] ?: "",
            profile = p[KEY_PROFILE] ?: "",
            email = p[KEY_EMAIL] ?: "",
            isVerified = p[KEY_VERIFIED] ?: false,
            isOfficial = p[KEY_OFFICIAL] ?: false,
            badgeName = p[KEY_BADGE_NAME] ?: "",
            badgeColor = p[KEY_BADGE_COLOR] ?: "",
            badgePhoto = p[KEY_BADGE_PHOTO] ?: "",
            badgeDisplay = p[KEY_BADGE_DISPLAY] ?: ""
        )
    }.first()

    suspend fun saveRememberCreds(username: String, password: String, remember: Boolean) {
        ctx.ds.edit { prefs ->
            // The username and password are kept only while remember is on, for the silent re-login.
            if (remember) {
                prefs[KEY_REMEMBER_USER] = username
                prefs[KEY_REMEMBER_PASS] = password
            } else {
                prefs.remove(KEY_REMEMBER_USER)
                prefs.remove(KEY_REMEMBER_PASS)
            }
            // The flag is written in both branches, so isRememberEnabled reflects the last call
            // even when the credentials were removed.
            prefs[KEY_REMEMBER_FLAG] = remember
        }
    }

    // All three keys must agree: after clearRemember both strings are gone, so this returns null,
    // and with both strings present but the flag false it also returns null.
    suspend fun getRememberCreds(): Pair<String, String>? = ctx.ds.data.map { p ->
        val user = p[KEY_REMEMBER_USER] ?: return@map null
        val pass = p[KEY_REMEMBER_PASS] ?: return@map null
        if (p[KEY_REMEMBER_FLAG] == true) user to pass else null
    }.first()

    suspend fun isRememberEnabled(): Boolean = ctx.ds.data.map { it[KEY_REMEMBER_FLAG] ?: false }.first()

    suspend fun clearRemember() {
        ctx.ds.edit { prefs ->
            prefs.remove(KEY_REMEMBER_USER)
            prefs.remove(KEY_REMEMBER_PASS)
            prefs[KEY_REMEMBER_FLAG] = false
        }
    }

    // ---- Lock / Biometric helpers ----
    suspend fun isLockEnabled(): Boolean = ctx.ds.data.map { it[KEY_LOCK_ENABLED] ?: false }.first()
    suspend fun getLockCode(): String? = ctx.ds.data.map { it[KEY_LOCK_CODE] }.first()
    suspend fun isBiometricEnabled(): Boolean = ctx.ds.data.map { it[KEY_LOCK_BIOMETRIC] ?: false }.first()

    suspend fun setLockEnabled(enabled: Boolean) { ctx.ds.edit { it[KEY_LOCK_ENABLED] = enabled } }
    suspend fun setLockCode(code: String) { ctx.ds.edit { it[KEY_LOCK_CODE] = code } }
    suspend fun setBiometricEnabled(enabled: Boolean) { ctx.ds.edit { it[KEY_LOCK_BIOMETRIC] = enabled } }
    // Same key as setBiometricEnabled; both names write KEY_LOCK_BIOMETRIC.
    suspend fun setLockBiometric(enabled: Boolean) = setBiometricEnabled(enabled)
    suspend fun clearLockCredentials() {
        // The biometric flag is left as it was; with KEY_LOCK_ENABLED removed, isLockEnabled falls
        // back to false.
        ctx.ds.edit { it.remove(KEY_LOCK_CODE); it.remove(KEY_LOCK_ENABLED) }
    }
}
