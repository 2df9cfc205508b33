/*
 * Gson model of the reply to an LNMExpress request: two request ids, a response code and its
 * description, and a message for the customer.
 */
package com.fentalia.daraja.model;

import com.google.gson.annotations.SerializedName;

public class LNMResult {
    @SerializedName("MerchantRequestID")
    public String merchantRequestID;
    @SerializedName("CheckoutRequestID")
    public String checkoutRequestID;
    @SerializedName("ResponseCode")
    public String responseCode;
    @SerializedName("ResponseDescription")
    public String responseDescription;
    @SerializedName("CustomerMessage")
    public String customerMessage;
}
