/*
 * Room database that ties the four cached tables to their DAOs.
 */
package ir.ixtanex.android.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Since exportSchema is false, changing any listed entity's columns needs a higher version number.
 */
@Database(
    entities = [CachedMessage::class, OutboxItem::class, CachedChat::class, CachedCall::class],
    version = 4,
    exportSchema = false,
)
abstract class IxtanexDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun outboxDao(): OutboxDao
    abstract fun chatCacheDao(): ChatCacheDao
    abstract fun callLogDao(): CallLogDao
}
