/*
 * Room row for a message queued in the outbox table, with reply, voice and attempt-count fields.
 */
package ir.ixtanex.android.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * localId is stored in column id, and a value of zero lets Room generate the key.
 */
@Entity(tableName = "outbox")
data class OutboxItem(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val localId: Long = 0,
    val groupId: Long,
    val text: String,
    val replyTo: Long = 0,
    val voiceDuration: Int = 0,
    val voiceWaveform: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0
)
