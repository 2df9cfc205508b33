/*
 * Screen for the user's videos. It opens the watching database's video DAO and hands it, with this
 * activity, to a coroutine block launched on the main thread.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Shared.WatchingDatabase

class YourVideos : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_your_videos)
        CoroutineScope(Dispatchers.Main).launch(block = YourVideosContinueWatchingInitClosure(WatchingDatabase(this).getVideoDao(), this))
    }
}
