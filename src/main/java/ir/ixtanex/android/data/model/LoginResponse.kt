/*
 * Serializable login result; each field defaults to null when its key is absent.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val error: String? = null,
)
