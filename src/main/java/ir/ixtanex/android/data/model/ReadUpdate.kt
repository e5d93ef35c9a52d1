/*
 * Serializable record pairing a user id with a last-read message id.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReadUpdate(
    val user_id: Long,
    val last_read_id: Long,
)
