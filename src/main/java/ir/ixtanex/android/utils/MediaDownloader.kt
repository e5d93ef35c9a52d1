/*
 * Gives two ways to download: download runs fetch on a background IO scope and then shows a toast
 * on the main thread; fetch blocks and returns the saved file.
 */
package ir.ixtanex.android.utils

import android.content.Context
import android.os.Environment
import android.widget.Toast
import ir.ixtanex.android.data.api.ApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads media and documents through the app's cookie-carrying HTTP client into the app's
 * Downloads folder, and tells the user where the file went.
 */
object MediaDownloader {
    /**
     * With a SupervisorJob, a failed download does not cancel the scope or the other downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun download(ctx: Context, url: String, fileName: String? = null): Job {
        // Only the application context is held by the coroutine.
        val app = ctx.applicationContext
        return scope.launch {
            // Any exception, HTTP or IO, becomes null and the failure toast.
            val file = try { fetch(app, url, fileName) } catch (_: Exception) { null }
            withContext(Dispatchers.Main) {
                Toast.makeText(app, if (file != null) "دانلود کامل شد: ${file.name}" else "خطا در دانلود فایل",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The downloaded file; an existing file of the same name is replaced. */
    fun fetch(ctx: Context, url: String, fileName: String? = null): File {
        // For a url ending in "media/b.jpg?t=1" with no fileName, the query is cut and the last
        // segment gives "b.jpg"; slashes in a given name become underscores, and a blank result
        // becomes "file".
        val name = (fileName?.takeIf { it.isNotBlank() } ?: url.substringBefore('?').substringAfterLast('/'))
            .replace('/', '_').ifBlank { "file" }
        // Falls back to a folder under internal storage when external storage is unavailable.
        val dir = (ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(ctx.filesDir, "downloads"))
            .apply { mkdirs() }
        val file = File(dir, name)
        // execute is synchronous, so callers of fetch must be off the main thread, as download is.
        ApiClient.httpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            file.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
        }
        return file
    }
}
