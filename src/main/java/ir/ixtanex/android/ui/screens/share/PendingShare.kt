package ir.ixtanex.android.ui.screens.share

import android.net.Uri

/**
 * محتوای اشتراک‌گذاری‌شدهٔ در انتظار: متن، URIها و نوع MIME.
 */
data class PendingShare(
    val text: String?,
    val uris: List<Uri>,
    val mime: String?,
)
