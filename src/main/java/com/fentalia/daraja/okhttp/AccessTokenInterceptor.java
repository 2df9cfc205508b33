package com.fentalia.daraja.okhttp;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor{

    private String CONSUMER_KEY, CONSUMER_SECRET;

    public AccessTokenInterceptor(String key, String secret) {
        this.CONSUMER_KEY = key;
        this.CONSUMER_SECRET = secret;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String credentials = CONSUMER_KEY+":"+CONSUMER_SECRET;
        Request request = chain.request();
        Request header = request.newBuilder()
                .addHeader("Authorization","Basic "+ Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP))
                .build();
        return chain.proceed(header);
    }
}
