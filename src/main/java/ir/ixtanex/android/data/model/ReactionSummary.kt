package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

/**
 * Only reaction and count must be present; mine and avatars default when absent.
 */
@Serializable
data class ReactionSummary(
    val reaction: String,
    /** Number of users who chose this reaction */
    val count: Int,
    /** Whether the local user is among the reactors */
    val mine: Boolean = false,
    val avatars: List<String> = emptyList()
)
