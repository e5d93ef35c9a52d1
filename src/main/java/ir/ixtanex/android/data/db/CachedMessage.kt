/*
 * Room row for one cached chat message, with optional photo, document and voice data, stored per
 * group.
 */
package ir.ixtanex.android.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The groupId index serves MessageDao's per-group select and delete.
 */
@Entity(
    tableName = "cached_messages",
    indices = [Index("groupId")]
)
data class CachedMessage(
    @PrimaryKey val id: Long,
    val groupId: Long,
    val userId: Long,
    val content: String,
    val createdAt: String,
    val isSystem: Boolean,
    val photo: String? = null,
    val document: String? = null,
    val voiceDuration: Int = 0,
    val voiceWaveform: String? = null,
)
