package com.ralronia.aegis.core.sheet

import com.ralronia.aegis.R

/**
 * Interface to store default Report reason Ids
 */
interface ReportOptions {
    /**
     * These are resource ids, not text, so each must be resolved through a Context before it is
     * shown.
     */
    companion object {
        /** String resource ids of the default report reasons */
        val reasonIds = arrayOf(
            R.string.vdo_report_does_not_start_playing,
            R.string.vdo_report_got_an_error_message,
            R.string.vdo_report_video_frame_dropping,
            R.string.vdo_report_audio_quality_poor,
            R.string.vdo_report_audio_video_out_of_sync,
            R.string.vdo_report_other
        )
    }
}
