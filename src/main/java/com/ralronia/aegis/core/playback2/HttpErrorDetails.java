/*
 * Immutable holder for an error's name, status code, URL and response text. A null url or response
 * is stored as "NA", so only name can still be null in toString.
 */
package com.ralronia.aegis.core.playback2;

public class HttpErrorDetails {

    final String name;
    final int statusCode;
    final String url;
    final String response;

    public HttpErrorDetails(String name, int statusCode, String url, String response) {
        this.name = name;
        this.statusCode = statusCode;
        this.url = url == null? "NA" : url;
        this.response = response == null? "NA" : response;
    }

    @Override
    public String toString() {
        return "name = " + name + ", statusCode = " + statusCode + ", url = " + url + ", response = " + response;
    }
}
