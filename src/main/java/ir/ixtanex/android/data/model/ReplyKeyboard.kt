package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A bot's custom keyboard: rows of buttons; [oneTime] hides it after one press.
 */
@Serializable
data class ReplyKeyboard(
    val keyboard: List<List<KeyboardButton>> = emptyList(),
    @SerialName("one_time") val oneTime: Boolean = false,
)
