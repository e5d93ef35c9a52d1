/*
 * A serializable tag record that kotlinx.serialization decodes into plain fields.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; the group_id key maps to groupId, and other absent fields take defaults.
 */
@Serializable
data class MemberTag(
    val id: Long,
    @SerialName("group_id")
    val groupId: Long = 0,
    val name: String = "",
    val color: String? = null,
    val photo: String? = null,
)
