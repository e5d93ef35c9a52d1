/*
 * Room access to the cached call log, which is read, bulk-upserted or wiped as a whole.
 */
package ir.ixtanex.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CallLogDao {
    @Query("SELECT * FROM cached_calls ORDER BY id DESC")
    suspend fun recent(): List<CachedCall>

    /**
     * REPLACE means a call with an existing id overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(calls: List<CachedCall>)

    @Query("DELETE FROM cached_calls")
    suspend fun clear()
}
