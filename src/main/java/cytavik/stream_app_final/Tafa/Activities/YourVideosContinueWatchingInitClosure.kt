/*
 * Fills the continue-watching card on the YourVideos screen from the stored rows and makes a tap
 * replay that entry. invoke reads the table through dao. With no rows it runs
 * YourVideosContinueWatchingInitClosure1x1 on the main dispatcher. Otherwise it shows the card,
 * takes the label and id from the rows and sets a click listener.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.playVideos
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.ContinueWatchingVideo
import cytavik.stream_app_final.Tafa.Shared.ContinueWatchingDao
import cytavik.stream_app_final.Tafa.Shared.WatchingDatabase

internal class YourVideosContinueWatchingInitClosure(
    private val dao: ContinueWatchingDao,
    private val activity: YourVideos
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
      if(dao.getAllContinueWatchingVideo().isEmpty()){
          withContext(Dispatchers.Main, YourVideosContinueWatchingInitClosure1x1())

      }else{
          var videoLabel = ""
          var videoId = ""
          activity.findViewById<CardView>(R.id.contCard).apply {
              visibility = View.VISIBLE
          }
          // Each row overwrites the captured values, so the last row wins: rows A then B show and
          // play B.
          for (values in dao.getAllContinueWatchingVideo()){
              activity.findViewById<TextView>(R.id.contlabel).apply {
                  text = values.videoLabel
                  videoLabel = values.videoLabel
                  videoId = values.videoid
              }

          }
          activity.findViewById<CardView>(R.id.contCard).setOnClickListener {
              // Empty strings mean nothing was captured, so the tap is ignored.
              if(videoId != "" && videoLabel != ""){
                  val videoDao = WatchingDatabase(activity).getVideoDao()
                  // This is not awaited, so playVideos below runs while the table is cleared and
                  // the tapped entry is re-added as its only row.
                  CoroutineScope(Dispatchers.IO).launch {
                      if (videoDao.getAllContinueWatchingVideo().isEmpty()){

                      }else{
                          for (values in videoDao.getAllContinueWatchingVideo()){
                              videoDao.deleteContinueWatchingVideo(values)
                          }
                      }

                      videoDao.addContinueWatchingVideo(ContinueWatchingVideo(videoId,videoLabel))

                  }
                  activity.playVideos(videoId,videoLabel)
              }

          }
      }
    }
}
