/*
 * Holds one pinned message decoded with kotlinx.serialization.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required, and created_at is kept as an unparsed string.
 */
@Serializable
data class PinnedMessage(
    val id: Long,
    val content: String,
    val username: String,
    @SerialName("created_at") val createdAt: String
)
