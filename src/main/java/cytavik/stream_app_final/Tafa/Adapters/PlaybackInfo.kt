/*
 * OTP and playbackInfo pair; playVideos opens the viewer only when the otp is not empty.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class PlaybackInfo(
    val otp: String,
    val playbackInfo: String
)
