/*
 * Room row in the table named videoLabel, holding a video id and its label; also Serializable.
 */
package cytavik.stream_app_final.Tafa.Adapters

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "videoLabel")
data class ContinueWatchingVideo(
    val videoid: String,
    val videoLabel: String
) : Serializable {
    /**
     * Every new instance starts with id 0, so constructed rows share this primary key.
     */
    @PrimaryKey
    var id:Int = 0
}
