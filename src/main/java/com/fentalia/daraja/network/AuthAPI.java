/*
 * Retrofit interface whose single GET call requests an access token using the client-credentials
 * grant.
 */
package com.fentalia.daraja.network;

import com.fentalia.daraja.model.AccessToken;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AuthAPI {
    @GET("oauth/v1/generate?grant_type=client_credentials")
    Call<AccessToken> getAccessToken();
}
