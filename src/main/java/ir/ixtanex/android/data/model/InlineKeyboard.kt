/*
 * Serializable grid of inline buttons, with each inner list as one row; a missing inline_keyboard
 * key decodes to no rows.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InlineKeyboard(
    @SerialName("inline_keyboard") val inlineKeyboard: List<List<InlineButton>> = emptyList(),
)
