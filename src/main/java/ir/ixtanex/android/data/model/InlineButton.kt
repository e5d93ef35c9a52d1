/*
 * Holds one button decoded from JSON; only text is required, and the other fields default to null.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InlineButton(
    val text: String,
    val url: String? = null,
    val callback_data: String? = null,
    val copy: String? = null,
)
