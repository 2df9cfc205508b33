/*
 * Builds a watermark overlay, a subtitle TextView, a player delegate and a control view, then
 * loads the video. The player is released in onDestroy.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.text.TextOutput
import com.ralronia.aegis.core.playback2.PlaybackSource
import com.ralronia.aegis.core.playback2.VdoPlayerDelegate
import com.ralronia.aegis.core.watermark.WatermarkView
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.ui.view.VdoPlayerControlView
import cytavik.stream_app_final.R

// Plays a video given its playback OTP and playbackInfo, through the aegis SDK's player
class VideoViewerActivity : AppCompatActivity() {
    lateinit var otp: String
    lateinit var playbackInfo: String
    lateinit var player: VdoPlayerDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer)
        // Missing extras become empty strings, which are still passed to load.
        otp = intent.getStringExtra("otp") ?: ""
        playbackInfo = intent.getStringExtra("playbackinfo") ?: ""
        val watermark = WatermarkView(this)
        // The watermark view goes on top of the frame's existing children, and its setWms is
        // handed to the player delegate as a callback.
        findViewById<FrameLayout>(R.id.video_frame).addView(watermark)
        val subtitles = findViewById<TextView>(R.id.video_subtitles)
        player = VdoPlayerDelegate(this, PlaybackSource(findViewById(R.id.video_surface)),
            TextOutput { cues -> subtitles.text = cues.cues.joinToString("\n") { it.text ?: "" } },
            null, watermark::setWms, null)
        // Set before load, so playback begins as soon as the player is ready.
        player.playWhenReady = true
        findViewById<VdoPlayerControlView>(R.id.video_controls).player = player
        player.load(VdoInitParams.createParamsWithOtp(otp, playbackInfo))
    }

    override fun onDestroy() {
        // Released before super.onDestroy, so the player is freed whenever the activity ends.
        player.release()
        super.onDestroy()
    }
}
