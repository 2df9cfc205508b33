/*
 * Plays HLS streams on the ExoPlayer base class and turns its failures into the player's error
 * codes. configureSession parses the video meta json from the request, fills the title, duration,
 * media id and MediaInfo, and builds the manifest url with the viewer's otp appended. It then
 * posts MSG_START to the handler, or MSG_LOAD_ERROR on bad metadata. createMediaSource reads the
 * hlsUrl that configureSession stores, so it relies on a successful configureSession having run
 * first. mapPlaybackError sorts each ExoPlaybackException by its type and cause into one error
 * code.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player for HLS playback (tech "hlse"), streaming only
 */
public final class HlsPlayer extends BaseExoPlayer {

	// extracted from player request json
	private String hlsUrl;

	public HlsPlayer(Context context, SurfaceView displayHolder, @NonNull ClientSessionHandler clientSessionHandler) {
		super(context, displayHolder, clientSessionHandler);
	}

	@Override
	protected void configureSession(PlaybackController.Builder request) {
		// Declared outside the try so the second step can still build the player config from it.
		final VideoMeta videoMeta;
		try {
			JSONObject payload = new JSONObject(request.responseJson);
			videoMeta = new VideoMeta(request.responseJson);
			mediaTitle = videoMeta.getTitle();
			// The cast truncates to int, so durations above 2,147,483,647 ms (about 24.8 days)
			// wrap around.
			mediaDurationMs = (int) videoMeta.getDurationMillis();
			// the stream's key is served only for the viewer's otp
			hlsUrl = Uri.parse(payload.getJSONObject("hlse").getString("manifest")).buildUpon()
					.appendQueryParameter("otp", request.params.otp).build().toString();
			mediaId = VdoUtils.extractVideoId(request.params.playbackInfo);
			// A missing description becomes "NA".
			media = new MediaInfo(MediaInfo.TYPE_STREAMING, mediaId, mediaTitle, payload.optString("description", "NA"), mediaDurationMs);
		} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
			VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));

			// No http exchange took place here, so the detail carries -1 as its status. The early
			// return keeps MSG_START from being posted for a session with no url.
			final int errorCode = ErrorCodes.META_DATA_BAD_FORMAT;
			HttpErrorDetails detail = new HttpErrorDetails(e.getClass().getSimpleName(), -1, null, e.getMessage());
			handler.obtainMessage(MSG_LOAD_ERROR,
					new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode), detail)).sendToTarget();
			return;
		}

		handler.obtainMessage(MSG_START).sendToTarget();

		try {
			// A config that fails to parse does not stop playback: the player falls back to a
			// default PlayerConfig.
			playerOptions = videoMeta.buildPlayerConfig(request.params.configMap);
		} catch (JSONException e) {
			VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));
			playerOptions = new PlayerConfig();
		}
	}

	@Override
	protected void setupOfflineDrm() {
		// hls is not played offline
	}

	@Override
	protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory,
											 MediaSourceEventListener mediaSourceEventListener,
											 Handler eventLoggerHandler,
											 String userAgent) {
		// Manifest and segment requests all go through the caller's dataSourceFactory.
		MediaSource hlsSource = new HlsMediaSource.Factory(dataSourceFactory)
				.createMediaSource(MediaItem.fromUri(hlsUrl));
		hlsSource.addEventListener(eventLoggerHandler, mediaSourceEventListener);
		return hlsSource;
	}

	@Override
	protected PlaybackError mapPlaybackError(PlaybackException exoPlaybackException) {
		// The cast requires every error passed in to be an ExoPlaybackException; any other
		// PlaybackException throws ClassCastException.
		final ExoPlaybackException exoPlaybackError = (ExoPlaybackException) exoPlaybackException;
		int httpStatus = -1;
		final int errorCode;
		if (exoPlaybackError.type == ExoPlaybackException.TYPE_SOURCE) {
			final IOException e = exoPlaybackError.getSourceException();
			if (e instanceof HttpDataSource.InvalidResponseCodeException) {
				httpStatus = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
			}
			// InvalidResponseCodeException is a subclass of HttpDataSourceException, so status 404
			// maps to INVALID_REQUEST and 503 to SERVER_ERROR. Other http failures keep -1 and map
			// to NETWORK_ERROR_HTTP_DATASOURCE.
			if (e instanceof HttpDataSource.HttpDataSourceException) {
				errorCode = (httpStatus >= 400 && httpStatus < 500) ? ErrorCodes.NETWORK_ERROR_INVALID_REQUEST
						: (httpStatus >= 500 && httpStatus < 600) ? ErrorCodes.NETWORK_ERROR_SERVER_ERROR : ErrorCodes.NETWORK_ERROR_HTTP_DATASOURCE;
			} else {
				errorCode = e instanceof ParserException ? ErrorCodes.PARSER_ERROR : ErrorCodes.NETWORK_ERROR;
			}
		} else if (exoPlaybackError.type == ExoPlaybackException.TYPE_RENDERER) {
			errorCode = exoPlaybackError.getRendererException() instanceof MediaCodecRenderer.DecoderInitializationException
					? ErrorCodes.DECODER_INITIALIZATION_FAILED : ErrorCodes.RENDERER_ERROR;
		} else {
			// Neither source nor renderer: SET_OUTPUT_SURFACE_ERROR when isSurfaceError accepts
			// the unexpected exception, otherwise INTERNAL_ERROR.
			errorCode = isSurfaceError(exoPlaybackError.getUnexpectedException()) ? ErrorCodes.SET_OUTPUT_SURFACE_ERROR : ErrorCodes.INTERNAL_ERROR;
		}

		// The status is set only for an invalid response code; the full stack trace goes along as
		// the message.
		final HttpErrorDetails detail = new HttpErrorDetails("hls", httpStatus, null,
				Log.getStackTraceString(exoPlaybackError));
		VdoUtils.logInfo("VdoHls", "epError: " + detail);
		return new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode), detail);
	}
}
