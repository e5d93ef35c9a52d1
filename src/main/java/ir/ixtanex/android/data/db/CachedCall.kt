/*
 * Room row for one cached call entry, keyed by id and linked to a group by groupId.
 */
package ir.ixtanex.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_calls")
data class CachedCall(
    @PrimaryKey val id: Long,
    val groupId: Long,
    val callType: String,
    val status: String,
    val createdAt: String? = null,
    val peerUsername: String? = null,
)
