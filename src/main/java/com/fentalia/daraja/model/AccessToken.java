/*
 * Gson model of a json reply holding "access_token" and "expires_in", both read as strings.
 */
package com.fentalia.daraja.model;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("expires_in")
    public String expiresIn;
}
