package net.peldavio.ivrit

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/**
 * The learner's attempts, each stored as its JSON body with a synced flag, and the sync cursor.
 */
@Database(entities = [AttemptRow::class, SyncCursor::class], version = 1, exportSchema = false)
abstract class LearningDatabase : RoomDatabase() {
    abstract fun learning(): LearningDao
}

@Dao
interface LearningDao {
    @Query("SELECT * FROM attempts")
    fun observe(): Flow<List<AttemptRow>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(row: AttemptRow)

    // At most 100 unsynced rows go up in one sync request.
    @Query("SELECT * FROM attempts WHERE synced = 0 LIMIT 100")
    suspend fun pending(): List<AttemptRow>

    @Query("SELECT cursor FROM sync_cursor WHERE id = 0")
    suspend fun cursor(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun writeCursor(cursor: SyncCursor)

    // Another learner paired: every row goes up again.
    @Query("UPDATE attempts SET synced = 0")
    suspend fun requeue()

    // Rows pulled from the server arrive already synced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun importRows(rows: List<AttemptRow>)

    @Query("UPDATE attempts SET synced = 1 WHERE id IN (:ids)")
    suspend fun acknowledge(ids: List<String>)
}
