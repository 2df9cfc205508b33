/*
 * Provides one Room database of continue-watching videos per process, created on the first call.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import cytavik.stream_app_final.Tafa.Adapters.ContinueWatchingVideo

@Database(entities = [ContinueWatchingVideo::class], version = 1, exportSchema = false)
abstract class WatchingDatabase : RoomDatabase() {

    abstract fun getVideoDao(): ContinueWatchingDao

    companion object {
        @Volatile
        private var instance: WatchingDatabase? = null
        private val LOCK = Any()

        /**
         * The volatile field and the second null check under the lock keep racing threads to a
         * single instance. The application context keeps the database from holding an activity.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: Room.databaseBuilder(context.applicationContext, WatchingDatabase::class.java, "watchingdatabase")
                .build().also { instance = it }
        }
    }
}
