package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a user.
 */
@Serializable
data class User(
    val id: Long,
    val username: String,
    val fullname: String? = null,
    val email: String? = null,
    val profile: String? = null,
    @SerialName("is_verified") val isVerified: Int = 0,
    @SerialName("is_official") val isOfficial: Int = 0,
    @SerialName("is_bot") val isBot: Int = 0,
    @SerialName("last_active") val lastActive: String? = null,
    @SerialName("badge_id")    val badgeId:    Long?   = null,
    @SerialName("badge_name")  val badgeName:  String? = null,
    @SerialName("badge_icon")  val badgeIcon:  String? = null,
    @SerialName("badge_color") val badgeColor: String? = null,
    @SerialName("badge_photo") val badgePhoto: String? = null,
    @SerialName("badge_display") val badgeDisplay: String? = null
)
