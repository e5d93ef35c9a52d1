/*
 * Holds a decoded members-list response, parsed with kotlinx.serialization.
 */
package ir.ixtanex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON take defaults: false or an empty list, except can_restrict, which
 * defaults to true; status and members have no default.
 */
@Serializable
data class MembersResponse(
    val status: String,
    val members: List<Member>,
    @SerialName("is_channel") val isChannel: Boolean = false,
    @SerialName("can_restrict") val canRestrict: Boolean = true,
    @SerialName("can_manage_tags") val canManageTags: Boolean = false,
    val tags: List<MemberTag> = emptyList()
)
