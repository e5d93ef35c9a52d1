/*
 * Describes one chat message decoded from server JSON with kotlinx.serialization, where SerialName
 * maps snake_case keys onto the properties and defaults fill in keys the payload leaves out.
 * Computed properties turn the flat fields into a body kind and into reply and forward quotes. The
 * Transient quotes are built from constructor values when the object is created and are not
 * encoded or decoded.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * id and userId have no default, so decoding fails when either key is absent; every other property
 * falls back to null, zero, an empty string or an empty list.
 */
@Serializable
data class Message(
    val id: Long,
    @SerialName("group_id") val groupId: Long? = null,
    @SerialName("user_id") val userId: Long,
    val username: String? = null,
    val fullname: String? = null,
    val profile: String? = null,
    val content: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("edited_at") val editedAt: String? = null,
    val photo: String? = null,
    val document: String? = null,
    @SerialName("document_name") val documentName: String? = null,
    val isLocation: Int = 0,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("reply_to") val replyTo: Long = 0,
    @SerialName("reply_sender") val replySender: String? = null,
    @SerialName("reply_content") val replyContent: String? = null,
    @SerialName("is_system") val isSystem: Int = 0,
    @SerialName("inline_keyboard") val inlineKeyboard: InlineKeyboard? = null,
    @SerialName("reply_keyboard") val replyKeyboard: ReplyKeyboard? = null,
    val reactions: List<ReactionSummary> = emptyList(),
    val read: Boolean = false,
    val readers: Int = 0,
    @SerialName("forwarded_from") val forwardedFrom: String? = null,
    @SerialName("forwarded_from_user_id") val forwardedFromUserId: Long = 0,
    @SerialName("forwarded_from_chat_id") val forwardedFromChatId: Long = 0,
    @SerialName("forwarded_from_msg_id") val forwardedFromMsgId: Long = 0,
    @SerialName("badge_name") val badgeName: String? = null,
    @SerialName("badge_icon") val badgeIcon: String? = null,
    @SerialName("badge_color") val badgeColor: String? = null,
    @SerialName("badge_photo") val badgePhoto: String? = null,
    @SerialName("badge_display") val badgeDisplay: String? = null,
    @SerialName("tag_id") val tagId: Long? = null,
    @SerialName("tag_name") val tagName: String? = null,
    @SerialName("tag_color") val tagColor: String? = null,
    @SerialName("tag_photo") val tagPhoto: String? = null,
    val poll: PollPayload? = null,
    val checklist: ChecklistPayload? = null,
    @SerialName("checklist_id") val checklistId: Long? = null,
    @SerialName("voice_duration") val voiceDuration: Int = 0,
    @SerialName("voice_waveform") val voiceWaveform: String? = null,
    @SerialName("media_group_id") val mediaGroupId: String? = null,
    @SerialName("media_json") val mediaJson: String? = null,
    @SerialName("views_count") val viewsCount: Int = 0,
    @SerialName("enc_scheme") val encScheme: Int = 1,
    @SerialName("e2ee_type") val e2eeType: String? = null,
) {
    // Alias that always returns content, which is empty when the key was missing.
    val text: String get() = content

    /** The body kind, derived from the fields the server fills. */
    val messageType: String get() = when {
        // Order decides the kind: a voice duration wins even if photo or document is also set, and
        // a photo wins over a document.
        voiceDuration > 0 -> "audio"
        photo != null -> "image"
        // Tests documentName, falling back to document when it is null; "Clip.MP4" gives video
        // because case is ignored, while "clip.mp4.txt" does not, since the pattern must end at
        // the extension.
        document != null && Regex(".*\\.(mp4|webm|mkv|mov|3gp|m4v)$", RegexOption.IGNORE_CASE).matches(documentName ?: document) -> "video"
        // Any other document, such as "report.pdf", is a file.
        document != null -> "file"
        else -> "text"
    }

    /** The quoted message of a reply, null when this is not one. */
    @Transient val replying: Quote? = if (replyTo > 0) Quote(Sender(replySender ?: ""), replyContent) else null

    /** Where a forwarded message came from, null when it was not forwarded. */
    @Transient val forwarding: Quote? = forwardedFrom?.let { Quote(Sender(it), null) }

    // Plain holders used by replying and forwarding; they carry no Serializable annotation.
    data class Sender(val fullName: String)
    // content stays null for forwards and whenever replyContent was absent.
    data class Quote(val from: Sender, val content: String?)
}
