package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of a group, as get_members.php lists it; only id is required.
 */
@Serializable
data class Member(
    val id: Long,
    val username: String = "",
    val name: String = "",
    val profile: String? = null,
    val online: Boolean = false,
    @SerialName("is_verified") val isVerified: Boolean = false,
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("is_moderator") val isModerator: Boolean = false,
    val muted: Boolean = false,
    @SerialName("muted_until") val mutedUntil: String? = null,
    @SerialName("tag_name") val tagName: String? = null,
    @SerialName("tag_color") val tagColor: String? = null,
    @SerialName("tag_photo") val tagPhoto: String? = null,
    @SerialName("badge_name") val badgeName: String? = null,
    @SerialName("badge_icon") val badgeIcon: String? = null,
    @SerialName("badge_color") val badgeColor: String? = null,
    @SerialName("badge_photo") val badgePhoto: String? = null,
    @SerialName("badge_display") val badgeDisplay: String? = null,
)
