// Stand-in for the device's MediaCrypto (android.media.MediaCrypto) under Robolectric: a Widevine crypto session bound
// to a session of the CDM stand-in (WidevineDrm), whose keys SecureMediaCodec decrypts samples with. L3: no secure
// decoder is required.
package stubs;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaCrypto.class)
public class WidevineCrypto {
    private byte[] sessionId;

    @Implementation
    protected void native_setup(byte[] uuid, byte[] sessionId) throws MediaCryptoException {
        if (!WidevineDrm.isWidevine(uuid)) {
            throw new MediaCryptoException("crypto scheme not supported");
        }
        setMediaDrmSession(sessionId);
    }

    @Implementation
    protected void setMediaDrmSession(byte[] sessionId) throws MediaCryptoException {
        if (!WidevineDrm.hasSession(sessionId)) {
            throw new MediaCryptoException("no such MediaDrm session");
        }
        this.sessionId = sessionId;
    }

    @Implementation
    protected boolean requiresSecureDecoderComponent(String mime) {
        return false;
    }

    byte[] sessionId() {
        return sessionId;
    }
}
