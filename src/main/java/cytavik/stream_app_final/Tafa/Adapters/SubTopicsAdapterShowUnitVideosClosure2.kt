/*
 * Starts playback of the first entry in a unit's video list. Two independent IO coroutines run for
 * it. One makes that video the only continue-watching record in WatchingDatabase. The other
 * fetches playback info through the view model, then returns to the main thread to close the
 * progress dialog and, when an otp came back, open VideoViewerActivity.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.ProgressDialog
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity
import cytavik.stream_app_final.Tafa.Shared.WatchingDatabase

internal class SubTopicsAdapterShowUnitVideosClosure2(
    private val videos: Videosperunitname,
    private val adapter: SubTopicsAdapter,
    private val subunitname: String,
    private val theProgressDialog: ProgressDialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With an empty details list nothing runs and the progress dialog stays open.
        if (videos.details.isNotEmpty()) {
            var counting = 0
            for (x in videos.details) {
                // Only the first video is remembered and played
                if(counting == 0){
                    // If the entry or its videoid is null, videoId.toString() below yields the
                    // text "null".
                    val videoId = x?.videoid

                    val continueVideoDao = WatchingDatabase(adapter.activity).getVideoDao()
                    // Both launches use new IO scopes rather than the passed scope, so they are
                    // not cancelled with it and have no fixed order relative to each other.
                    CoroutineScope(Dispatchers.IO).launch {
                        // Keep a single continue-watching entry
                        if(continueVideoDao.getAllContinueWatchingVideo().isNotEmpty()){
                            for(x in continueVideoDao.getAllContinueWatchingVideo()){
                                continueVideoDao.deleteContinueWatchingVideo(x)
                            }
                        }
                        // The insert runs only after every delete, because both happen in sequence
                        // inside this coroutine.
                        continueVideoDao.addContinueWatchingVideo(
                            ContinueWatchingVideo(
                                videoId.toString(),
                                subunitname
                            )
                        )

                    }

                    CoroutineScope(Dispatchers.IO).launch {
                        val viewModel = myViewModel(adapter.activity, adapter.activity)
                        val zenerOtp =  viewModel.getPlaybackInfo(
                            videoId.toString()
                        )
                        // Dismissing the dialog and starting an activity touch the UI, so they run
                        // on Main.
                        withContext(Dispatchers.Main) {
                            // Both branches close the progress dialog. Only a non-empty otp leads
                            // on to VideoViewerActivity.
                            if (zenerOtp.otp == "") {
                                theProgressDialog.dismiss()
                            } else {
                                val i = Intent(adapter.activity, VideoViewerActivity::class.java)
                                i.putExtra("otp", zenerOtp.otp)
                                i.putExtra("playbackinfo", zenerOtp.playbackInfo)
                                withContext(Dispatchers.Main) {
                                    theProgressDialog.dismiss()
                                }
                                adapter.activity.startActivity(i)
                            }
                        }
                    }

                }
                // counting grows on every pass, so only the first pass sees zero.
                counting += 1
            }
        }

    }
}
