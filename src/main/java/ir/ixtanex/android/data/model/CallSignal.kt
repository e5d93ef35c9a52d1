/*
 * One call signal; every field is required, and the serialized name from_id binds to fromId.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallSignal(
    val id: Long,
    val type: String,
    val payload: String,
    @SerialName("from_id") val fromId: Long,
)
