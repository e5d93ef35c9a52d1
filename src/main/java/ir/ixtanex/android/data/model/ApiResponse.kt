package ir.ixtanex.android.data.model

import kotlinx.serialization.Serializable

/** Generic API response wrapper. */
@Serializable
data class ApiResponse<T>(
    val status: String? = null,
    val success: Boolean? = null,
    val ok: Boolean? = null,
    val result: T? = null,
    val data: T? = null,
    val error: String? = null,
    val message: String? = null
)
