/*
 * Previews the pending share: up to three lines of its text, then one line per attached URI
 * showing a readable file name. Names are looked up through the content resolver each time this
 * composable runs.
 */
package ir.ixtanex.android.ui.screens.share

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ShareCardContent(
    private val pending: PendingShare,
    private val ctx: Context
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            // Text that is missing or blank is skipped entirely, so no empty line is shown.
            if (pending.text != null && pending.text.isNotBlank()) {
                Text(
                    pending.text,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            pending.uris.forEach { uri ->
                // Prefer the provider's display name, falling back to the last path segment
                val name = try {
                    // A null cursor, a missing DISPLAY_NAME column, an empty cursor or a null name
                    // all fall through the elvis chain. If lastPathSegment is also null, the name
                    // ends up empty.
                    ctx.contentResolver
                        .query(uri, null, null, null, null)
                        ?.use { cursor ->
                            val col = cursor.getColumnIndex(
                                android.provider.OpenableColumns.DISPLAY_NAME
                            )
                            if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
                        } ?: uri.lastPathSegment ?: ""
                } catch (e: Exception) {
                    // Any exception thrown by the lookup, such as a SecurityException, falls back
                    // to the full URI string.
                    uri.toString()
                }
                Text(
                    "📎 $name",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
