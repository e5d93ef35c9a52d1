package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

/** One answer of a poll and its vote count. */
@Serializable
data class PollOption(
    val text: String = "",
    val votes: Int = 0,
)
