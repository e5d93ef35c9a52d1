/*
 * Holds the signed-in user's profile and badge fields, built either from the parsed home page or
 * from the cached account copy.
 */
package ir.ixtanex.android.data.repository

data class AccountInfo(
    val username: String,
    val fullname: String,
    val profile: String? = null,
    val email: String? = null,
    val isVerified: Boolean = false,
    val isOfficial: Boolean = false,
    val badgeName: String? = null,
    val badgeIcon: String? = null,
    val badgeColor: String? = null,
    val badgePhoto: String? = null,
    val badgeDisplay: String? = null
)
