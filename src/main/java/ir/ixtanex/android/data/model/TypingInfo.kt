package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user who is typing in the chat. */
@Serializable
data class TypingInfo(
    @SerialName("user_id") val userId: Long = 0,
    val name: String = "",
)
