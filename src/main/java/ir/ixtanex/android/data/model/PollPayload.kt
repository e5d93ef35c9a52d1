/*
 * Decodes one poll with kotlinx.serialization, mapping snake_case JSON keys onto properties; every
 * field has a default, so missing keys become zero, empty, false or null.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only myVote, correctOption and explanation accept an explicit JSON null.
 */
@Serializable
data class PollPayload(
    val id: Long = 0,
    val question: String = "",
    @SerialName("is_anonymous") val isAnonymous: Boolean = false,
    @SerialName("is_quiz") val isQuiz: Boolean = false,
    @SerialName("is_closed") val isClosed: Boolean = false,
    val total: Int = 0,
    val options: List<PollOption> = emptyList(),
    @SerialName("my_vote") val myVote: Int? = null,
    @SerialName("can_change") val canChange: Boolean = false,
    @SerialName("is_creator") val isCreator: Boolean = false,
    @SerialName("correct_option") val correctOption: Int? = null,
    val explanation: String? = null
)
