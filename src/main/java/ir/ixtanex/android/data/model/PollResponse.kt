/*
 * Holds one poll result: new, deleted and edited messages, reaction and read changes, and typing
 * status, each list defaulting to empty when its key is absent.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollResponse(
    val newMessages: List<Message> = emptyList(),
    val deletedIds: List<Long> = emptyList(),
    @SerialName("edited_messages") val editedMessages: List<Message> = emptyList(),
    @SerialName("reaction_updates") val reactionUpdates: List<ReactionUpdate> = emptyList(),
    @SerialName("read_updates") val readUpdates: List<ReadUpdate> = emptyList(),
    @SerialName("typing") val typing: List<TypingInfo> = emptyList()
)
