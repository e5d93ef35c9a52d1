/*
 * Models a serializable call-start reply where only status is required and missing fields decode
 * as null.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallStartResponse(
    val status: String,
    val call_id: Long? = null,
    val role: String? = null,
    val ice: CallIce? = null,
    val message: String? = null,
)
