/*
 * Room DAO for continue-watching videos in the videoLabel table: insert one, read all, delete one,
 * each a suspend function called from a coroutine.
 */
package cytavik.stream_app_final.Tafa.Shared

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import cytavik.stream_app_final.Tafa.Adapters.ContinueWatchingVideo

@Dao
interface ContinueWatchingDao {
    @Insert
    suspend fun addContinueWatchingVideo(video: ContinueWatchingVideo)

    @Query("SELECT * FROM videoLabel")
    suspend fun getAllContinueWatchingVideo(): List<ContinueWatchingVideo>

    @Delete
    suspend fun deleteContinueWatchingVideo(video: ContinueWatchingVideo)
}
