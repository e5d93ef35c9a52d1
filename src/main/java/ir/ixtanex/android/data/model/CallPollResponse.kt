/*
 * Decoded call-poll reply; absent fields default to null or an empty signal list.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallPollResponse(
    val status: String,
    val call_status: String? = null,
    val signals: List<CallSignal> = emptyList(),
    val peer: User? = null,
)
