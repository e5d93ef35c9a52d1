/*
 * Describes a file picked for sending, with its size, MIME type and image flag.
 */
package ir.ixtanex.android.ui.screens.chat

import android.net.Uri

data class PendingAttachment(val uri: Uri, val fileName: String, val mime: String?, val fileSize: Long, val isImage: Boolean)
