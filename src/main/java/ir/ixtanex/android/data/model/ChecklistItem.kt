/*
 * One checklist entry decoded by kotlinx.serialization; absent JSON keys take the defaults, and
 * doneByName stays null unless sent.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItem(
    val id: Long = 0,
    val text: String = "",
    @SerialName("is_done")
    val isDone: Boolean = false,
    @SerialName("done_by_name")
    val doneByName: String? = null
)
