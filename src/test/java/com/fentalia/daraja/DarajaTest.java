/*
 * Exercises an auth API and a payment push API through Retrofit clients against the service
 * StandIns.start() brings up. token() requests an access token through AccessTokenInterceptor
 * built from a key and secret. push() sends a fixed LNMExpress body with a bearer header added by
 * an inline interceptor. The tests check three outcomes: the right credentials yield 200 and a
 * token while a wrong secret yields 400; a fetched token gets responseCode "0" with both request
 * ids; an unknown token gets 401.
 */
package com.fentalia.daraja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fentalia.daraja.model.AccessToken;
import com.fentalia.daraja.model.LNMExpress;
import com.fentalia.daraja.model.LNMResult;
import com.fentalia.daraja.network.AuthAPI;
import com.fentalia.daraja.network.LNMAPI;
import com.fentalia.daraja.okhttp.AccessTokenInterceptor;

import org.junit.BeforeClass;
import org.junit.Test;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.StandIns;

public class DarajaTest {
    /**
     * Every client's base url is StandIns.HOST followed by "8703/".
     */
    private static final String BASE = StandIns.HOST + "8703/";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /**
     * Each call builds a fresh client, so only the interceptor passed in shapes its requests.
     */
    private static Retrofit retrofit(okhttp3.Interceptor interceptor) {
        return new Retrofit.Builder().baseUrl(BASE).addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build()).build();
    }

    private static Response<AccessToken> token(String key, String secret) throws Exception {
        return retrofit(new AccessTokenInterceptor(key, secret)).create(AuthAPI.class).getAccessToken().execute();
    }

    private static Response<LNMResult> push(String token) throws Exception {
        LNMExpress express = new LNMExpress("174379", "cGFzcw==", "20261210120000", "CustomerPayBillOnline", "10",
                "254708374149", "174379", "254708374149", "http://127.0.0.1/callback", "Tafa", "Subject");
        // Adds the token as a bearer Authorization header to the push request.
        return retrofit(chain -> chain.proceed(chain.request().newBuilder()
                .addHeader("Authorization", "Bearer " + token).build()))
                .create(LNMAPI.class).getLNMPesa(express).execute();
    }

    @Test
    public void accessTokenNeedsTheRightCredentials() throws Exception {
        Response<AccessToken> good = token("tafa-consumer-key", "tafa-consumer-secret");
        assertEquals(200, good.code());
        assertNotNull(good.body().accessToken);
        Response<AccessToken> wrong = token("tafa-consumer-key", "wrong");
        assertEquals(400, wrong.code());
        // Retrofit leaves body() null for a non-2xx response; the reply goes to errorBody()
        // instead.
        assertNull(wrong.body());
    }

    @Test
    public void stkPushNeedsAValidToken() throws Exception {
        String token = token("tafa-consumer-key", "tafa-consumer-secret").body().accessToken;
        Response<LNMResult> accepted = push(token);
        assertEquals("0", accepted.body().responseCode);
        assertNotNull(accepted.body().checkoutRequestID);
        assertNotNull(accepted.body().merchantRequestID);
        assertEquals(401, push("not-a-token").code());
    }
}
