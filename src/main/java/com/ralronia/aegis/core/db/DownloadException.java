/*
 * A checked exception that carries an error code, a sub-code and detail text for a failed
 * download.
 */
package com.ralronia.aegis.core.db;

public class DownloadException extends Exception {

    public final int errorCode;
    public final int errorSubCode;
    public final String detail;

    public DownloadException(int errorCode, int errorSubCode, String detail, Throwable cause) {
        // The message lists all three values, so codes 3 and 7 with detail "timeout" read "[3, 7,
        // timeout]".
        super("[" + errorCode + ", " + errorSubCode + ", " + detail + "]", cause);
        this.errorCode = errorCode;
        this.errorSubCode = errorSubCode;
        this.detail = detail;
    }

}
