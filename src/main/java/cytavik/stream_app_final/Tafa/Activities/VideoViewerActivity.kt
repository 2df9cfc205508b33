package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cytavik.stream_app_final.R

// Plays a video given its playback OTP and playbackInfo
class VideoViewerActivity : AppCompatActivity() {
    lateinit var otp: String
    lateinit var playbackInfo: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer)
        otp = intent.getStringExtra("otp") ?: ""
        playbackInfo = intent.getStringExtra("playbackinfo") ?: ""
    }
}
