/*
 * Retrofit interface with one POST call that sends an LNMExpress request body and returns an
 * LNMResult.
 */
package com.fentalia.daraja.network;

import com.fentalia.daraja.model.LNMExpress;
import com.fentalia.daraja.model.LNMResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LNMAPI {
    @POST("mpesa/stkpush/v1/processrequest")
    Call<LNMResult> getLNMPesa(@Body LNMExpress lnmExpress);
}
