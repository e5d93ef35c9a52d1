/*
 * Serializable TURN server URL and credentials; each field is optional when decoding and falls
 * back to its default.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallIce(
    val turn_url: String = "",
    val turn_username: String = "",
    val turn_credential: String = ""
)
