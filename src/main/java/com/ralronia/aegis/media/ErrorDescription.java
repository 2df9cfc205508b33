package com.ralronia.aegis.media;

/**
 * Class used for reporting error to the sdk client
 */
public final class ErrorDescription {

    /** A generic error code. List of known error codes defined in {@link ErrorCodes} */
    public final int errorCode;

    /** A more descriptive error message */
    public final String errorMsg;

    /** HTTP status code, if applicable */
    public final int httpStatusCode;

    /**
     * Instantiate ErrorDescription
     */
    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        // Renders as "[code, message, status]", for example "[5113, msg, 500]"; a null message
        // prints as "null".
        return "[" + errorCode + ", " + errorMsg + ", " + httpStatusCode + "]";
    }
}
