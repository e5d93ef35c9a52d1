/*
 * Serializable record of one message's reaction summaries and change time; snake_case names are
 * the serialized keys.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReactionUpdate(
    val message_id: Long,
    val changed_at: String,
    val reactions: List<ReactionSummary>,
)
