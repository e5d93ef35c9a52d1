/*
 * Holds one incoming call decoded from JSON by kotlinx.serialization; snake_case keys map to
 * properties, and a missing created_at or peer decodes as null.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingCall(
    @SerialName("call_id") val callId: Long,
    @SerialName("group_id") val groupId: Long,
    @SerialName("call_type") val callType: String,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null,
    val peer: User? = null,
)
