/*
 * Checks how media metadata becomes playback and download data. VideoMeta reads techs, duration,
 * manifest and licence URLs, captions and player options from a JSON string, and builds a
 * PlayerConfig where a caller's map can override those options. DashOptionsParser lists one track
 * per representation of a parsed DASH manifest together with its URL. ManifestFilter then rewrites
 * a manifest file, keeping only the representations whose track ids it is given.
 */
package com.ralronia.aegis.core.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.media.Track;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaMetaTest {

    /**
     * A static manifest with one audio adaptation set holding one representation and one video set
     * holding two, 320x180 and 640x360; the BaseURLs are relative to the manifest URI.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\">\n"
            + "  <Period id=\"0\">\n"
            + "    <AdaptationSet id=\"0\" mimeType=\"audio/mp4\" lang=\"en\">\n"
            + "      <Representation id=\"0\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><BaseURL>a0.mp4</BaseURL></Representation>\n"
            + "    </AdaptationSet>\n"
            + "    <AdaptationSet id=\"1\" mimeType=\"video/mp4\">\n"
            + "      <Representation id=\"1\" bandwidth=\"300000\" width=\"320\" height=\"180\" codecs=\"avc1.42c00d\"><BaseURL>v1.mp4</BaseURL></Representation>\n"
            + "      <Representation id=\"2\" bandwidth=\"800000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\"><BaseURL>v2.mp4</BaseURL></Representation>\n"
            + "    </AdaptationSet>\n"
            + "  </Period>\n"
            + "</MPD>\n";

    @Test
    public void videoMetaIsRead() throws Exception {
        String meta = "{\"title\":\"Algebra 1\",\"description\":\"d\",\"duration\":95,\"tech\":[\"dash\",\"hlse\"],"
                + "\"dash\":{\"manifest\":\"http://m/v1.mpd\",\"licenseServers\":{\"com.widevine.alpha\":\"http://l/wv\"}},"
                + "\"captions\":[{\"url\":\"http://c/en.vtt\",\"lang\":\"en\",\"label\":\"English\",\"isDefault\":true},"
                + "{\"url\":\"http://c/sw.vtt\",\"lang\":\"sw\",\"label\":\"Swahili\"}],"
                + "\"chapters\":[{\"title\":\"Intro\",\"startTime\":\"0\"}],"
                + "\"playerConfig\":{\"options\":{\"collapseInSettings\":[\"speed\"],\"skipDuration\":5}}}";
        VideoMeta videoMeta = new VideoMeta(meta);
        assertArrayEquals(new String[] {"dash", "hlse"}, videoMeta.getTechs());
        // The meta gives the duration in seconds: 95 becomes 95_000 ms.
        assertEquals(95_000, videoMeta.getDurationMillis());
        assertEquals("http://m/v1.mpd", videoMeta.getManifestUrl("dash"));
        // hlse is listed among the techs but has no object of its own, so it has no manifest URL.
        assertNull(videoMeta.getManifestUrl("hlse"));
        assertEquals("http://l/wv", videoMeta.getWidevineLicenseUrl());
        List<VideoMeta.Caption> captions = new ArrayList<>();
        videoMeta.addCaptions(captions);
        assertEquals(2, captions.size());
        assertTrue(captions.get(0).isDefault);
        // Only the first caption sets isDefault; the missing key reads as false.
        assertFalse(captions.get(1).isDefault);

        // the player's config map overrides the meta's options; feedback only with a player config
        HashMap<String, Object> configMap = new HashMap<>();
        configMap.put("skipDuration", 15);
        PlayerConfig config = videoMeta.buildPlayerConfig(configMap);
        // The map's 15 seconds wins over the meta's skipDuration of 5 and comes back in
        // milliseconds.
        assertEquals(15_000, (int) config.getSkipDurationMillis());
        // The meta's own collapse item comes first, then feedback, then aboutPlayer.
        assertEquals(Arrays.asList("speed", "feedback", "aboutPlayer"), config.getCollapseItems());
        assertEquals(1, config.getChapters().size());
        PlayerConfig plain = new VideoMeta("{\"title\":\"t\"}").buildPlayerConfig(null);
        // A meta with no options and a null map still yields aboutPlayer on its own.
        assertEquals(Arrays.asList("aboutPlayer"), plain.getCollapseItems());
    }

    @Test
    public void mpdTracksAndFilteredManifest() throws Exception {
        TrackBundle bundle = new DashOptionsParser().parse(new DashManifestParser().parse(
                Uri.parse("http://m/v1.mpd"), new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8))));

        // Three tracks: the single audio representation first, then both video ones in manifest
        // order, so index 2 is the 640x360 one.
        assertEquals(3, bundle.tracks.length);
        Track audio = bundle.tracks[0], video = bundle.tracks[2];
        assertEquals(Track.TYPE_AUDIO, audio.type);
        assertEquals("en", audio.language);
        assertEquals(Track.TYPE_VIDEO, video.type);
        assertEquals(640, video.width);
        // The 360p representation, at 800000 b/s; with period 0, adaptation set 1 and
        // representation 2 its packed id is 1 << 5 | 2 = 34.
        assertEquals(800000, video.bitrate);
        // ids pack period, adaptation set and representation ids
        assertEquals((1 << 5) | 2, video.id);
        assertEquals("http://m/v2.mp4", bundle.trackUrls[2]);

        // keep the audio and the 360p video
        File dir = Files.createTempDirectory("mpd").toFile();
        File source = new File(dir, "src.mpd"), out = new File(dir, "out.mpd");
        Files.write(source.toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        // The id array lists the tracks to keep, so the 180p representation is dropped from the
        // output.
        new ManifestFilter(source.getPath(), out.getPath(), new int[] {audio.id, video.id}).filter();

        String filtered = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(filtered.contains("a0.mp4"));
        assertTrue(filtered.contains("v2.mp4"));
        assertFalse(filtered.contains("v1.mp4"));
        // Filtering consumes its input: the source manifest no longer exists afterwards.
        assertFalse(source.exists());
    }
}
