/*
 * A checklist with its items, decoded by kotlinx.serialization; total and done are taken as sent,
 * not counted from items.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing allow_any_toggle key yields true, while a missing is_closed yields false.
 */
@Serializable
data class ChecklistPayload(
    val id: Long = 0,
    val title: String = "",
    @SerialName("is_closed")
    val isClosed: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val items: List<ChecklistItem> = emptyList(),
    @SerialName("allow_any_toggle")
    val allowAnyToggle: Boolean = true,
)
