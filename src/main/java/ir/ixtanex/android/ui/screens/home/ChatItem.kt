/*
 * Holds one chat-list row as an immutable value: identity, name, kind, status flags, unread count,
 * optional preview and time, and optional badge details.
 */
package ir.ixtanex.android.ui.screens.home

/**
 * The five badge fields default to null, so callers may omit them.
 */
data class ChatItem(
    val id: Long,
    val name: String,
    val kind: String,
    val profile: String?,
    val isVerified: Boolean,
    val isOfficial: Boolean,
    val isChannel: Boolean,
    val unread: Int,
    val preview: String?,
    val time: String?,
    val online: Boolean,
    val badgeName: String? = null,
    val badgeIcon: String? = null,
    val badgeColor: String? = null,
    val badgePhoto: String? = null,
    val badgeDisplay: String? = null,
)
