/*
 * Holds a decoded chat-detail payload: the group, its messages, chat flags, a pinned message, a
 * paging flag and bot commands, with snake_case JSON keys mapped to properties.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON take the defaults below, and canSend is the only one that defaults to
 * true.
 */
@Serializable
data class ChatDetailResponse(
    val group: Group,
    val messages: List<Message>,
    @SerialName("is_private") val isPrivate: Boolean = false,
    @SerialName("is_channel") val isChannel: Boolean = false,
    @SerialName("can_send") val canSend: Boolean = true,
    @SerialName("pinned_message") val pinnedMessage: PinnedMessage? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("bot_commands") val botCommands: List<BotCommand> = emptyList()
)
