package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

// The E2EE-aware preview text of a message, as a `(Long) -> String`.
//
// Invoking it resolves the message by id from `messages.value`, then derives
// the preview string from the matching `e2eePayloads.value` entry: the text
// for a text payload, else a non-blank caption, else a label for the payload
// kind. Without a payload the raw content is used, unless it is still
// encrypted ("C2:" prefix), which yields "". The result is capped at 80 chars.
internal class ChatScreenMessagePreview(
    private val messages: MutableState<List<Message>>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
) : (Long) -> String {
    override fun invoke(id: Long): String {
        // An id missing from the current list gives an empty preview.
        val m = messages.value.firstOrNull { it.id == id } ?: return ""
        val pl = e2eePayloads.value[id]
        // Branch order decides the result: a text payload wins even when its text is blank, and a
        // caption beats the kind label. For example, a 200-char text is cut to its first 80 chars.
        return when {
            pl?.kind == "text" -> pl.text ?: ""
            pl != null && pl.caption.isNotBlank() -> pl.caption
            // This check must come before the raw-content branch, so "C2:" content never becomes
            // the preview while no payload exists.
            pl == null && m.content.startsWith("C2:") -> ""
            pl == null -> m.content
            else -> mapOf(
                "photo" to "📷 عکس",
                "video" to "🎬 ویدئو",
                "voice" to "🎤 پیام صوتی",
                "document" to "📄 فایل",
                "location" to "📍 لوکیشن",
                "checklist" to "☑️ ${pl.title ?: "چک\u200cلیست"}",
            )[pl.kind] ?: ""
        }.take(80)
    }
}
