package ir.ixtanex.android.ui.screens.chat

import android.net.Uri

/**
 * mime may be null; isImage is stored, not derived from mime here.
 */
data class PendingAttachment(val uri: Uri, val name: String, val mime: String?, val size: Long, val isImage: Boolean)
