/*
 * Holds one group record decoded from JSON, with the integer flags and the public key mapped from
 * snake_case keys.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode as null, and absent flags decode as 0. The flags are kept as
 * integers, not Booleans.
 */
@Serializable
data class Group(
    val id: Long,
    val name: String,
    val profile: String? = null,
    @SerialName("is_verified") val isVerified: Int = 0,
    @SerialName("is_channel") val isChannel: Int = 0,
    @SerialName("is_public") val isPublic: Int = 0,
    @SerialName("public_key") val publicKey: String? = null
)
