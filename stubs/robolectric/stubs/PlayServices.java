// Stand-in for Google Play services on the device under Robolectric: installed when the package manager holds
// com.google.android.gms (a test installs the package), and its SafetyNet attestation, which answers with the
// statement of an intact device (an unsigned JWS) built from the nonce it was given.
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServices {
    public static final String PACKAGE = "com.google.android.gms";

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Checks only that the package is installed, so the result is SUCCESS or SERVICE_MISSING.
        // The real GoogleApiAvailability also checks the package's version and state, and can
        // return other codes.
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Implements(SafetyNetClient.class)
    public static class SafetyNet {
        @Implementation
        protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) throws JSONException {
            JSONObject statement = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true)
                    .put("evaluationType", "BASIC");
            String jws = base64Url("{\"alg\":\"none\"}") + "." + base64Url(statement.toString()) + ".";
            SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
            response.setResult(new SafetyNetApi.zza() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                @Override
                public String getJwsResult() {
                    return jws;
                }
            });
            return Tasks.forResult(response);
        }

        private static String base64Url(String text) {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
