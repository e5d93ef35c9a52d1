/*
 * Room access to the cached chat list, which is read in stored ord order and upserted, removed
 * singly, or cleared.
 */
package ir.ixtanex.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatCacheDao {
    @Query("SELECT * FROM cached_chats ORDER BY ord ASC")
    suspend fun all(): List<CachedChat>

    /**
     * REPLACE overwrites rows with the same id, so ord values come from the caller each time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(chats: List<CachedChat>)

    @Query("DELETE FROM cached_chats WHERE id = :chatId")
    suspend fun remove(chatId: Long)

    @Query("DELETE FROM cached_chats")
    suspend fun clear()
}
