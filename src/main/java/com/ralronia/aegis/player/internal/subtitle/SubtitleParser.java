/*
 * Turns a WebVTT caption stream into a SubtitleCueList that keeps each cue's start time and plain
 * text; cue end times and cue settings are not kept.
 */
package com.ralronia.aegis.player.internal.subtitle;

import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

/**
 * Reads the cues of a WebVTT caption file.
 */
public class SubtitleParser {

    /**
     * @throws IOException if the stream can't be read or is not WebVTT
     */
    public SubtitleCueList parse(InputStream inputStream) throws IOException {
        // The whole stream is read into memory first, because the WebVTT helpers work on a
        // ParsableByteArray.
        ParsableByteArray data = new ParsableByteArray(Util.toByteArray(inputStream));
        WebvttParserUtil.validateWebvttHeaderLine(data);

        SubtitleCueList cueList = new SubtitleCueList();
        Matcher cueHeader;
        while ((cueHeader = WebvttParserUtil.findNextCueHeader(data)) != null) {
            // Group 1 is the cue's start timestamp, parsed in microseconds and then divided by
            // 1000. For example, 00:01.500 gives 1500000 us and then 1500 ms.
            long startTimeMs = WebvttParserUtil.parseTimestampUs(cueHeader.group(1)) / 1000;
            StringBuilder text = new StringBuilder();
            String line;
            // Text lines run until a blank line or the end of the data, and several lines are
            // joined with newlines. A cue with no text still gets added, with an empty string.
            while ((line = data.readLine()) != null && !line.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
            // drop the cue's markup tags
            cueList.add(new SubtitleCue(startTimeMs, text.toString().replaceAll("<[^>]+>", "")));
        }
        return cueList;
    }
}
