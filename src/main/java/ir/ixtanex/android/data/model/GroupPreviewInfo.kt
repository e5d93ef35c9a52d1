/*
 * Holds preview details of a group or channel, decoded with kotlinx serialization; snake_case JSON
 * keys map to the camelCase properties through SerialName.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as zero, empty, false or null rather than
 * failing.
 */
@Serializable
data class GroupPreviewInfo(
    val id: Long = 0,
    val name: String = "",
    val username: String? = null,
    val profile: String? = null,
    @SerialName("is_verified") val isVerified: Boolean = false,
    @SerialName("is_channel") val isChannel: Boolean = false,
    @SerialName("is_public") val isPublic: Boolean = false,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("is_member") val isMember: Boolean = false,
)
