/*
 * OkHttp interceptor that adds an HTTP Basic Authorization header to every request it passes on,
 * built from the key and secret given to its constructor.
 */
package com.fentalia.daraja.okhttp;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor{

    private String consumerKey, consumerSecret;

    public AccessTokenInterceptor(String key, String secret) {
        this.consumerKey = key;
        this.consumerSecret = secret;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String credentials = consumerKey+":"+consumerSecret;
        Request request = chain.request();
        // The Basic scheme expects Base64 of "key:secret". NO_WRAP keeps the encoded value on one
        // line, since a line break would corrupt the header.
        Request header = request.newBuilder()
                .addHeader("Authorization","Basic "+ Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP))
                .build();
        return chain.proceed(header);
    }
}
