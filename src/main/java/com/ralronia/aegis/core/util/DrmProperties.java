/*
 * Reads properties of the Widevine MediaDrm into a JSON object. readDrmProperties opens a MediaDrm
 * instance, copies a fixed list of twelve string properties, and adds the device unique id as an
 * MD5 hex digest. It releases the instance in a finally block. A property the device rejects is
 * logged and left out, so the result may hold fewer keys.
 */
package com.ralronia.aegis.core.util;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import com.google.android.exoplayer2.C;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class DrmProperties {

  /**
   * Returns the raw level string; isWidevineL1OrL3 compares it against "L1" and "L3" without
   * regard to case.
   */
  public static String getSecurityLevel(MediaDrm mediaDrm) throws IllegalStateException {
    return mediaDrm.getPropertyString("securityLevel");
  }

  public static JSONObject readDrmProperties() throws UnsupportedSchemeException {
    MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID); // throws UnsupportedSchemeException

    try {
      // The array size must equal the number of assignments below; one extra assignment would
      // overflow the array.
      String[] stringProperties = new String[12];
      int i = 0;
      stringProperties[i++] = MediaDrm.PROPERTY_DESCRIPTION;
      stringProperties[i++] = MediaDrm.PROPERTY_VENDOR;
      stringProperties[i++] = MediaDrm.PROPERTY_VERSION;
      stringProperties[i++] = MediaDrm.PROPERTY_ALGORITHMS;
      stringProperties[i++] = "systemId";
      stringProperties[i++] = "securityLevel";
      stringProperties[i++] = "appId";
      stringProperties[i++] = "maxHdcpLevel";
      stringProperties[i++] = "hdcpLevel";
      stringProperties[i++] = "maxNumberOfSessions";
      stringProperties[i++] = "numberOfOpenSessions";
      stringProperties[i++] = "oemCryptoApiVersion";

      JSONObject output = new JSONObject();
      for (String prop: stringProperties) {
        try {
          String value = mediaDrm.getPropertyString(prop);
          output.put(prop, value);
        } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
          VdoUtils.logInfo("WSU", Log.getStackTraceString(e));
        }
      }
      // device unique id
      try {
        // The raw id bytes are never put in the output; only their MD5 digest, written as 32
        // lowercase hex characters, is stored.
        byte[] didRaw = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
        byte[] didHashed = VdoUtils.md5(didRaw);
        String did = VdoUtils.toHex(didHashed);
        output.put(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID, did);
      } catch (JSONException | IllegalArgumentException | IllegalStateException
          | NoSuchAlgorithmException e) {
        VdoUtils.logInfo("WSU", Log.getStackTraceString(e));
      }
      return output;
    } finally {
      // Runs on the return path and on every exception after construction, so the instance is
      // freed however the method exits.
      mediaDrm.release();
    }
  }

}
