// Sets up the device's media decoders under Robolectric: registers H.264 and AAC decoders (the placeholder clip's
// formats) with Robolectric's media-codec shadows so that ExoPlayer's renderers take the tracks. The video decoder
// passes frames through; the AAC decoder outputs 1024 frames of silent 16-bit PCM per access unit. Robolectric resets
// the codec list after each test: call install() in @Before. The DRM stand-ins come from robolectric.properties.
package stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class MediaDevice {
    private MediaDevice() {}

    public static void install() {
        MediaCodecInfo.CodecProfileLevel avc = new MediaCodecInfo.CodecProfileLevel();
        avc.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        avc.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        add("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avc})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}),
                (in, out) -> out.put(in));
        add("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder(), new AacDecoder());
    }

    private static void add(String name, String mime, MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities,
                            ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true)
                .setCapabilities(capabilities.setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
    }

    private static final class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put(new byte[1024 * channels * 2]);
            }
        }
    }
}
