/*
 * Room access to cached messages, which are upserted in bulk, fetched per group newest first, or
 * cleared per group.
 */
package ir.ixtanex.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(msgs: List<CachedMessage>)

    /**
     * createdAt is a String, so the order is textual and matches time order only if the stored
     * format sorts that way. When no limit is given, at most 50 rows come back.
     */
    @Query("SELECT * FROM cached_messages WHERE groupId = :gid ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getMessages(gid: Long, limit: Int = 50): List<CachedMessage>

    @Query("DELETE FROM cached_messages WHERE groupId = :gid")
    suspend fun clearGroup(gid: Long)
}
