package ir.ixtanex.android.utils

import android.content.Context

/**
 * Keeps the last uncaught crash (code and message) so the next run can offer to report it, then
 * hands the crash on to the previous handler.
 */
object GlobalCrashHandler {
    private const val PREFS = "ixtanex_crash"
    @Volatile private var installed = false

    @Synchronized
    fun install(ctx: Context) {
        if (installed) return
        installed = true
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("code", GlobalErrorBus.newCode())
                    .putString("message", "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(1000))
                    .commit()
            } catch (_: Throwable) {}
            previous?.uncaughtException(thread, e)
        }
    }

    /** The crash left by the previous run as (code, message), or null; it is returned once. */
    fun takePending(ctx: Context): Pair<String, String>? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = p.getString("code", null) ?: return null
        val message = p.getString("message", "").orEmpty()
        p.edit().clear().apply()
        return code to message
    }
}
