/*
 * Home screen that fills the free-to-watch list, the trending list and the subject lists of two
 * forms. Each list's data is fetched on an IO coroutine, and its adapter is then used on the main
 * thread. The settings icon opens the profile screen on top of this one.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.goToActivity_Unfinished
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.SubjectFreeAdapter
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoAdapter

class MainActivity : AppCompatActivity() {
    /**
     * Ids of the two forms. They are empty until callTheFormIds fills them, and they are written
     * from an IO thread.
     */
    var twoid = ""
    var threeid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageView>(R.id.settingsImageview).setOnClickListener {
            // Opened without finishing this activity, so Back returns here.
            goToActivity_Unfinished(this, ProfileActivity::class.java)
        }
        initTheFreeToWatchVideos()
        initTrendingVideos()
        callTheFormIds()
    }

    private fun initTheFreeToWatchVideos() {
        CoroutineScope(Dispatchers.IO).launch {
            // The async is awaited at once, so the fetch behaves as a direct call within this
            // coroutine.
            val subjectList = async(block = MainActivityInitTheFreeToWatchVideosSubjectListClosure1x1(this@MainActivity)).await()
            withContext(Dispatchers.Main, MainActivityInitTheFreeToWatchVideosClosure1x1(this@MainActivity, SubjectFreeAdapter(this@MainActivity, subjectList.details)))
        }
    }

    private fun initTrendingVideos() {
        CoroutineScope(Dispatchers.IO).launch {
            val trendingVideoList = async(block = MainActivityInitTrendingVideosTrendingVideoListClosure1x1(this@MainActivity)).await()
            withContext(Dispatchers.Main, MainActivityInitTrendingVideosClosure1x1(this@MainActivity, TrendingVideoAdapter(this@MainActivity, trendingVideoList)))
        }
    }

    private fun callTheFormIds() {
        CoroutineScope(Dispatchers.IO).launch {
            // Both form ids are requested at the same time. The two subject lists are then loaded
            // one after the other, form two first.
            val two = async(block = MainActivityCallTheFormIdsTwoidClosure1x1(this@MainActivity))
            val three = async(block = MainActivityCallTheFormIdsThreeidClosure1x1(this@MainActivity))
            twoid = two.await()
            threeid = three.await()
            initFormSubjects(twoid, R.id.formTwoRecyclerView)
            initFormSubjects(threeid, R.id.formThreeRecyclerView)
        }
    }

    // The subjects of a form, listed under its name as the free ones are
    private suspend fun initFormSubjects(formid: String, list: Int) {
        // Fetched on the caller's IO thread; only the adapter assignment switches to Main, because
        // views may only be touched there.
        val subjects = myViewModel(this).getSubjects(formid).details
        withContext(Dispatchers.Main) { findViewById<RecyclerView>(list).adapter = SubjectFreeAdapter(this@MainActivity, subjects) }
    }
}
