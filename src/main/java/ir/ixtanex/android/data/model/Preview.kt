/*
 * Describes a preview record decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties and defaulting omitted optional fields.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isSystem is an Int flag rather than a Boolean, and it becomes 0 when its key is absent.
 */
@Serializable
data class Preview(
    val id: Long,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_system") val isSystem: Int = 0,
    val sender: String? = null,
    val envelope: String? = null
)
