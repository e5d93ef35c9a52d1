/*
 * Opens a URL tapped in chat. handleIxtanexUrl gets the first attempt. Only links it reports as
 * unhandled, and that are not internal links, fall through to the Compose UriHandler.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.ui.platform.UriHandler
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.isIxtanexInternalLink
import kotlinx.coroutines.CoroutineScope

class IxtanexUrlOpener(
    private val uriHandler: UriHandler,
    private val onOpenChat: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val onGroupPreview: (String, Long) -> Unit
) : (String) -> Unit {
    override fun invoke(url: String) {
        val handled = handleIxtanexUrl(onOpenChat, scope, repo, ctx, onGroupPreview, url)
        // Internal links that handleIxtanexUrl did not handle are dropped instead of being passed
        // to openUri.
        if (!handled && !isIxtanexInternalLink(url)) {
            // Any exception from openUri is swallowed, so a link that cannot be opened does
            // nothing instead of failing the tap.
            try { uriHandler.openUri(url) } catch (_: Exception) {}
        }
    }
}
