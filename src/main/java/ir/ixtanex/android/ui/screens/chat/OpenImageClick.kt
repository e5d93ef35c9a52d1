/*
 * Image click action that passes fullUrl to onImageClick when one is set, and otherwise tries an
 * external ACTION_VIEW intent.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenImageClick(private val onImageClick: ((String) -> Unit)?, private val fullUrl: String, private val ctxLocal: Context): () -> Unit {
    override operator fun invoke() {
        val imageClickHandler = onImageClick
        if (imageClickHandler != null) {
            imageClickHandler(fullUrl)
        } else {
            // Without a handler, open the image in an external viewer
            try {
                // Any exception here, such as no activity able to handle the URI, is swallowed, so
                // the click does nothing.
                ctxLocal.startActivity(Intent("android.intent.action.VIEW", Uri.parse(fullUrl)))
            } catch (_: Exception) {
            }
        }
    }
}
