/*
 * Writes otp and playbackInfo between quote marks exactly as given, so the JSON stays valid only
 * while neither contains a quote or backslash. equals and hashCode cover both fields.
 */
package com.ralronia.aegis.core.feedback

internal class TrackingInfo(
    private val otp: String,
    private val playbackInfo: String
) {

    override fun toString(): String {
        return "{" +
                "\"otp\":" + "\"" + otp + "\"" + "," +
                "\"playbackInfo\":" + "\"" + playbackInfo + "\"" +
                "}"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingInfo) return false
        val info = other
        return (otp == info.otp) && (playbackInfo == info.playbackInfo)
    }

    override fun hashCode(): Int {
        return 31 * otp.hashCode() + playbackInfo.hashCode()
    }
}
