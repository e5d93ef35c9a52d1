/*
 * Room row holding one chat as a JSON string, with an index on ord for ordered reads.
 */
package ir.ixtanex.android.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "cached_chats", indices = [Index(value = ["ord"])])
data class CachedChat(
    @PrimaryKey val id: Long,
    val ord: Int,
    val json: String,
)
