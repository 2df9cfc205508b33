/*
 * Request body for an LNMExpress call, written out by Gson with each field under its capitalized
 * json key, for example amount as "Amount".
 */
package com.fentalia.daraja.model;

import com.google.gson.annotations.SerializedName;

public class LNMExpress {
    @SerializedName("BusinessShortCode")
    private String businessShortCode;
    @SerializedName("Password")
    private String password;
    @SerializedName("Timestamp")
    private String timestamp;
    @SerializedName("TransactionType")
    private String transactionType;
    /**
     * Kept as a string, so Gson writes it quoted in the json rather than as a number.
     */
    @SerializedName("Amount")
    private String amount;
    @SerializedName("PartyA")
    private String partyA;
    @SerializedName("PartyB")
    private String partyB;
    @SerializedName("PhoneNumber")
    private String phoneNumber;
    @SerializedName("CallBackURL")
    private String callBackURL;
    @SerializedName("AccountReference")
    private String accountReference;
    @SerializedName("TransactionDesc")
    private String transactionDesc;

    /**
     * Takes all eleven values in the order of the fields and stores them as given, with no checks.
     * The fields have no getters or setters, so the object is only read by serializing it.
     */
    public LNMExpress(String businessShortCode, String password, String timestamp, String transactionType,
                      String amount, String partyA, String partyB, String phoneNumber, String callBackURL,
                      String accountReference, String transactionDesc) {
        this.businessShortCode = businessShortCode;
        this.password = password;
        this.timestamp = timestamp;
        this.transactionType = transactionType;
        this.amount = amount;
        this.partyA = partyA;
        this.partyB = partyB;
        this.phoneNumber = phoneNumber;
        this.callBackURL = callBackURL;
        this.accountReference = accountReference;
        this.transactionDesc = transactionDesc;
    }
}
