package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unified "chat profile" payload for groups and direct chats.
 */
@Serializable
data class ChatInfo(
    @SerialName("group_id")        val groupId: Long = 0,
    val kind: String = "group",
    val name: String = "",
    val username: String? = null,
    val profile: String? = null,
    @SerialName("is_private")      val isPrivate: Boolean = false,
    @SerialName("is_channel")      val isChannel: Boolean = false,
    @SerialName("is_bot")          val isBot: Boolean = false,
    @SerialName("is_ixtanex_pv")   val isIxtanexPv: Boolean = false,
    @SerialName("other_id")        val otherId: Long = 0,
    val online: Boolean = false,
    @SerialName("last_active")     val lastActive: String? = null,
    @SerialName("member_count")    val memberCount: Int = 0,
    @SerialName("is_verified")     val isVerified: Boolean = false,
    @SerialName("is_official")     val isOfficial: Boolean = false,
    @SerialName("can_send")        val canSend: Boolean = true,
    @SerialName("blockable")       val blockable: Boolean = false,
    @SerialName("blocked_by_me")   val blockedByMe: Boolean = false,
    @SerialName("blocked_me")      val blockedMe: Boolean = false,
    @SerialName("is_muted")        val isMuted: Boolean = false,
    @SerialName("muted_until")     val mutedUntil: String? = null,
    // Public username of the group; null when it has none.
    @SerialName("group_username")  val groupUsername: String? = null,
    @SerialName("badge_id")        val badgeId: Long? = null,
    @SerialName("badge_name")      val badgeName: String? = null,
    @SerialName("badge_icon")      val badgeIcon: String? = null,
    @SerialName("badge_color")     val badgeColor: String? = null,
    @SerialName("badge_photo")     val badgePhoto: String? = null,
    @SerialName("badge_display")   val badgeDisplay: String? = null,
    @SerialName("is_public")       val isPublic: Boolean = false,
    @SerialName("is_owner")        val isOwner: Boolean = false,
    // ── Reply keyboard (bot DM) ────────────────────────────
    // Custom keyboard attached by a bot. Null = no custom keyboard.
    @SerialName("reply_keyboard")  val replyKeyboard: ReplyKeyboard? = null,
    // ── Bot slash-commands (bot DM) ────────────────────────
    // Commands declared by a bot; empty by default.
    @SerialName("bot_commands")    val botCommands: List<BotCommand> = emptyList(),
    @SerialName("my_id")           val myId: Long = 0,
) {
    /** The chat still takes messages from this user. */
    val isActive: Boolean get() = canSend
}
