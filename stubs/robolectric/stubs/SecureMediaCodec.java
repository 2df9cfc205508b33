// Stand-in for what Robolectric's MediaCodec shadow lacks: queueSecureInputBuffer. It decrypts the CENC sample with
// the keys of the codec's MediaCrypto session (WidevineCrypto, WidevineDrm) and queues it like a clear one; a sample
// whose key the session lacks fails with MediaCodec.CryptoException, as on a device.
package stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class SecureMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info,
                                                 long presentationTimeUs, int flags) {
        int size = 0;
        for (int i = 0; i < info.numSubSamples; i++) {
            size += (info.numBytesOfClearData == null ? 0 : info.numBytesOfClearData[i]) + info.numBytesOfEncryptedData[i];
        }
        if (info.mode == MediaCodec.CRYPTO_MODE_AES_CTR) {
            MediaCrypto crypto = ReflectionHelpers.getField(codec, "mCrypto");
            byte[] sessionId = crypto == null ? null : Shadow.<WidevineCrypto>extract(crypto).sessionId();
            WidevineDrm.decrypt(sessionId, info, getBuffer(true, index), offset);
        }
        native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
