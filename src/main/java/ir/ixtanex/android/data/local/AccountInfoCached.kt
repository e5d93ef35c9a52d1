package ir.ixtanex.android.data.local

/**
 * Cached identity of the account.
 */
data class AccountInfoCached(
    val username: String,
    val fullname: String,
    val profile: String? = null,
    val email: String? = null,
    val isVerified: Boolean = false,
    val isOfficial: Boolean = false,
    val badgeName: String? = null,
    val badgeColor: String? = null,
    val badgePhoto: String? = null,
    val badgeDisplay: String? = null,
)
