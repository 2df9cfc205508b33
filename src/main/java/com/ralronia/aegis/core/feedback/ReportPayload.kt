/*
 * Writes the outer report object by splicing in the nested objects' toString output; videoID is
 * placed between quotes without escaping.
 */
package com.ralronia.aegis.core.feedback

internal class ReportPayload(
    private val videoID: String,
    private val trackingInfo: TrackingInfo,
    private val report: ReportDetails
) {

    override fun toString(): String {
        return "{" +
                "\"videoID\":" + "\"" + videoID + "\"" + "," +
                "\"trackingInfo\":" + trackingInfo + "," +
                "\"report\":" + report +
                "}"
    }
}
