/*
 * Immutable result of error mapping: numeric code, display message and exception details, sent
 * with MSG_LOAD_ERROR.
 */
package com.ralronia.aegis.core.playback2;

public final class PlaybackError {

	public final int errorCode;
	public final String errorMessage;
	public final HttpErrorDetails detail;

	public PlaybackError(int errorCode, String errorMessage, HttpErrorDetails detail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.detail = detail;
	}
}
