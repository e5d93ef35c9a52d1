/*
 * One pending group join request parsed from the manage-requests page.
 */
package ir.ixtanex.android.data.repository

data class JoinRequest(
    val id: Long,
    val username: String,
    val createdAt: String = ""
)
