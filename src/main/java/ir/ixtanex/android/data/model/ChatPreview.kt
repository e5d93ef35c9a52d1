package ir.ixtanex.android.data.model

/**
 * One row of the chat list. Flags are 0/1 as the server sends them; the row is kept in the
 * local cache as Gson JSON (CachedChat), so every field is a plain value.
 */
data class ChatPreview(
    val id: Long,
    val kind: String = "group",
    val name: String = "",
    val profile: String? = null,
    val isVerified: Int = 0,
    val isOfficial: Int = 0,
    val isChannel: Int = 0,
    val isBot: Int = 0,
    val username: String? = null,
    val online: Boolean = false,
    val prev: Preview? = null,
    val unread: Int = 0,
    val badgeId: Long? = null,
    val badgeName: String? = null,
    val badgeIcon: String? = null,
    val badgeColor: String? = null,
    val badgePhoto: String? = null,
    val badgeDisplay: String? = null,
) {
    /** Id of the last message, 0 without a preview; the list is ordered by it. */
    val lastMessageId: Long get() = prev?.id ?: 0L
}
