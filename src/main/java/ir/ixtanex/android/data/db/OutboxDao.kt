/*
 * Room access to the outbox queue, which is read oldest first, counts attempts per item and
 * deletes items.
 */
package ir.ixtanex.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * There is no conflict strategy, so Room aborts on a duplicate id. The method returns the new
     * row id.
     */
    @Insert
    suspend fun insert(item: OutboxItem): Long

    @Query("SELECT * FROM outbox ORDER BY createdAt ASC")
    suspend fun pending(): List<OutboxItem>

    @Query("UPDATE outbox SET attempts = attempts + 1 WHERE id = :id")
    suspend fun bump(id: Long)

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun remove(id: Long)
}
