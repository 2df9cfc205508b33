/*
 * Plays DASH video with Widevine keys, either streamed over HTTP or from downloaded storage.
 * configureSession parses the player response JSON into title, description, duration, captions,
 * manifest URL and license URL. When the item is offline or streamed and not online, it reads the
 * manifest path and stored key set from the extra JSON instead. It reports any parse failure as
 * MSG_LOAD_ERROR; otherwise it posts MSG_START. createMediaSource later builds the video source, a
 * matching DRM session manager and one WebVTT source per caption from the same fields.
 * mapPlaybackError turns ExoPlayer failures into numeric codes and messages, and stop clears the
 * per-session fields.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player for Dash playback
 */
public final class DashPlayer extends BaseExoPlayer {

	/**
	 * Shared by every instance. It becomes the process-wide cookie handler only if no default is
	 * already installed, and it accepts cookies only from the server that set them.
	 */
	private static final CookieManager cookieManager;

	static {
		cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	// extracted from player request json
	@SuppressWarnings("FieldCanBeLocal")
	private String dashUrl;
	/**
	 * Widevine license endpoint. For online and streamed sessions everything from the first "/wv"
	 * onward is cut off; for downloaded offline playback it is kept exactly as given.
	 */
	private String licenseUrl;

	// offline playback
	private byte[] offlineKeySetId;
	/**
	 * Both of these are set only in the offline-or-streamed branch of configureSession. The key
	 * set comes from the Base64 "ext_k" value, and the request comes from request.download when
	 * one exists.
	 */
	private DownloadRequest downloadRequest;

	/**
	 * Passed to the LicenseSession built in createDrmSessionManager, so each JSON string that
	 * session hands back reaches processTags on this player.
	 */
	private final LicenseSession.TagsCallback drmEventHandler = this::processTags;

	public DashPlayer(Context context, SurfaceView displayHolder, @NonNull ClientSessionHandler clientSessionHandler) {
		super(context, displayHolder, clientSessionHandler);
	}

	@Nullable
	private DrmSessionManager getDrmSessionManager(String userAgent) {
		if (request.params.offlinePlayback && !request.streamed && ! request.online) {
			return createOfflineDrmSessionManager(offlineKeySetId, licenseUrl);
		} else {
			return createDrmSessionManager(userAgent, licenseUrl);
		}
	}

	/**
	 * Duration arrives as a string of seconds, so "125" becomes 125000 ms. A missing description
	 * becomes "NA". A missing title or duration throws JSONException, and a non-numeric duration
	 * throws NumberFormatException; configureSession reports both as META_DATA_BAD_FORMAT.
	 */
	private void parseMetadata(String responseJson) throws JSONException, NumberFormatException {
		JSONObject payload = new JSONObject(responseJson);
		mediaTitle = payload.getString("title");
		mediaDescription = payload.has("description") ?
				payload.getString("description") : "NA";
		mediaDurationMs = 1000 * Integer.parseInt(payload.getString("duration"));
	}

	/**
	 * Both keys are optional and handled independently: "annotationCode" feeds
	 * loadEncodedWatermarks and "reVerifyString" feeds clearCacheFor. JSON with neither key does
	 * nothing.
	 */
	private void applyAnnotations(String responseJson) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject(responseJson);

		if (jsonObject.has("annotationCode")) {
			String annotationCode = jsonObject.getString("annotationCode");
			loadEncodedWatermarks(annotationCode);
		}

		if (jsonObject.has("reVerifyString")) {
			String encodedIdentifier = jsonObject.getString("reVerifyString");
			clearCacheFor(encodedIdentifier);
		}
	}

	/**
	 * Ignored once the player has stopped. The two try blocks are separate, so a failure in the
	 * annotation step still lets tags be reported; errors in either step are only logged.
	 */
	private void processTags(String responseJson) {
		if (stopped) {
			return;
		}
		try {
			applyAnnotations(responseJson);
		} catch (Exception e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
		}
		try {
			JSONObject payload = new JSONObject(responseJson);
			if (payload.has("tags")) {
				String tags = payload.getString("tags");
				EventReporter.reportTags(eventLogger, tags);
			}
		} catch (Exception e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
		}
	}

	/**
	 * Cuts at the first "/wv", so "a/b/wv/c" becomes "a/b". A URL without "/wv" throws
	 * IllegalArgumentException, which configureSession catches and reports as INVALID_INIT_PARAMS.
	 */
	private static String stripWvSuffix (final String wvlicUrl) {
		final String sep = "/wv";
		int sepPos = wvlicUrl.indexOf(sep);
		if (sepPos < 0) {
			throw new IllegalArgumentException();
		}
		return wvlicUrl.substring(0, sepPos);
	}

	// read href from shared preferences
	private String getHref() {
		// Returns null when no "href" has been stored. The value is handed to the online
		// LicenseSession.
		return context.getSharedPreferences("VdoZenPlayerSharedPreference",
				Context.MODE_PRIVATE).getString("href", null);
	}

	private void installCookieHandler() {
		// An existing default handler is left in place rather than replaced.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(cookieManager);
		}
	}

	@Override
	protected void configureSession(PlaybackController.Builder request) {
		final String wvlicUrl;
		try {
			parseMetadata(request.responseJson);
			VideoMeta videoMeta = new VideoMeta(request.responseJson);

			try {
				// Cleared first so a reused player does not pile up captions. Captions come from
				// the response only when playing online or not offline. A bad caption block is
				// only logged, and playback continues without subtitles.
				subtitleTracks.clear();
				if (! request.params.offlinePlayback || request.online) {
					videoMeta.addCaptions(subtitleTracks);
				}
			} catch (JSONException e) {
				VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
			}

			if (! request.params.offlinePlayback || request.online) {
				// Set here only for online or non-offline playback; the offline branch below sets
				// it from the extra JSON instead.
				dashUrl = videoMeta.getManifestUrl("dash");
			}
			wvlicUrl = videoMeta.getWidevineLicenseUrl();
		} catch (JSONException | NumberFormatException e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));

			final int errorCode = ErrorCodes.META_DATA_BAD_FORMAT;
			String errMsg = ErrorMessages.getMessage(errorCode);
			// Status -1 and a null URL mark this as a parse failure rather than an HTTP one.
			HttpErrorDetails detail = new HttpErrorDetails(e.getClass().getSimpleName(), -1, null, e.getMessage());
			handler.obtainMessage(MSG_LOAD_ERROR,
					new PlaybackError(errorCode, errMsg, detail)).sendToTarget();
			return;
		}

		// Taken when the item is offline or streamed and the session is not online. A streamed
		// item gets the stripped license URL and an empty manifest string. A downloaded item keeps
		// the full license URL and reads its manifest path from "ext_manf" and its key set from
		// "ext_k".
		if ((request.params.offlinePlayback || request.streamed) && ! request.online) {
			try {
				mediaId = request.params.mediaId;
				licenseUrl = request.streamed ? stripWvSuffix(wvlicUrl) : wvlicUrl;
				dashUrl = request.streamed ? "" : new JSONObject(request.extraJson).getString("ext_manf");
				if (request.download != null) {
					downloadRequest = request.download.request;
				}
				if (!request.streamed) {
					// Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException,
					// which lands in the INVALID_INIT_PARAMS handler below.
					offlineKeySetId = Base64.decode(new JSONObject(request.extraJson).getString("ext_k"), 0);
				}
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));

				final int errorCode = ErrorCodes.INVALID_INIT_PARAMS;
				String errMsg = ErrorMessages.getMessage(errorCode);
				HttpErrorDetails detail = new HttpErrorDetails(e.getClass().getSimpleName(), -1, null, e.getMessage());
				handler.obtainMessage(MSG_LOAD_ERROR,
						new PlaybackError(errorCode, errMsg, detail)).sendToTarget();
				return;
			}
		} else {
			try {
				// Online path: the media id comes from playbackInfo, and the license URL must
				// contain "/wv" or the session fails with INVALID_INIT_PARAMS.
				mediaId = VdoUtils.extractVideoId(request.params.playbackInfo);
				licenseUrl = stripWvSuffix(wvlicUrl);
			} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
				VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));

				final int errorCode = ErrorCodes.INVALID_INIT_PARAMS;
				String errMsg = ErrorMessages.getMessage(errorCode);
				HttpErrorDetails detail = new HttpErrorDetails(e.getClass().getSimpleName(), -1, null, e.getMessage());
				handler.obtainMessage(MSG_LOAD_ERROR,
						new PlaybackError(errorCode, errMsg, detail)).sendToTarget();
				return;
			}
		}

		VdoUtils.logDebug("VdoDash", "[" + dashUrl + ", " + licenseUrl + "]");
		// A streamed item that is not offline counts as streaming; only offline playback without
		// the online flag is marked TYPE_OFFLINE.
		final int mediaType = (request.params.offlinePlayback && ! request.online) ? MediaInfo.TYPE_OFFLINE : MediaInfo.TYPE_STREAMING;
		media = new MediaInfo(mediaType, mediaId, mediaTitle, mediaDescription, mediaDurationMs);

		// Installed before MSG_START is posted.
		installCookieHandler();
		handler.obtainMessage(MSG_START).sendToTarget();

		try {
			// Parses responseJson a second time on its own. Any failure here yields a default
			// PlayerConfig instead of stopping playback. For downloads, the scrub preview URL from
			// the download status replaces the video URL.
			playerOptions = new VideoMeta(request.responseJson).buildPlayerConfig(request.params.configMap);
			if (request.download != null) {
				playerOptions.setVideoUrl(DownloadStatus.getScrubPreviewUrl(request.download));
			}
		}
		catch (Exception e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
			playerOptions = new PlayerConfig();
		}
	}

	@Override
	protected void setupOfflineDrm() {
		// Both stay -1 when the license query fails, so a report is sent either way.
		long remainingLicenseDuration = -1, remainingPlaybackDuration = -1;
		try {
			OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
					licenseUrl,
					new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"),
					new DrmSessionEventListener.EventDispatcher());
			// Asks the Widevine helper how many seconds remain on the stored license; first is the
			// license time and second is the playback time.
			Pair<Long, Long> durations = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineKeySetId);
			remainingLicenseDuration = durations.first;
			remainingPlaybackDuration = durations.second;
			VdoUtils.logDebug("VdoDash", "lic rem " + remainingLicenseDuration + ", playback " + remainingPlaybackDuration);
			offlineLicenseHelper.release();
		} catch (Exception e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
		}

		try {
			EventReporter.reportLicenseDuration(eventLogger, remainingLicenseDuration, remainingPlaybackDuration);
		} catch (Exception e) {
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
		}
	}

	@Override
	public void stop() {
		// The base class stops first, then the per-session URLs and keys are dropped so the next
		// configureSession starts from nothing.
		super.stop();

		dashUrl = null;
		licenseUrl = null;
		offlineKeySetId = null;
		downloadRequest = null;
	}

	@Override
	protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory,
											 MediaSourceEventListener mediaSourceEventListener,
											 Handler eventLoggerHandler,
											 String userAgent) {
		// create media source
		Uri uri = ((! request.params.offlinePlayback || request.online) ? Uri.parse(dashUrl) : Uri.fromFile(new File(dashUrl)));
		final DrmSessionManager drmSessionManager = getDrmSessionManager(userAgent);
		MediaSource dashSource;
		if ((request.params.offlinePlayback || request.streamed) && request.download != null && ! request.online) {
			// Download-backed branch: the source is rebuilt from the stored DownloadRequest
			// through the download cache. The captions read from storage carry a local path as
			// their URL and are added only if that file exists.
			CacheDataSource.Factory cacheDataSourceFactory = DownloadUtil.getCacheDataSourceFactory(context, downloadRequest);

			dashSource = DownloadHelper.createMediaSource(downloadRequest,
					cacheDataSourceFactory,
					drmSessionManager);

			// populate subtitle tracks from offline storage
			for (Pair<String, VideoMeta.Caption> captionWithInfo: DownloadUtil.getCaptionsWithInfo(downloadRequest)) {
				VideoMeta.Caption ci = captionWithInfo.second;
				VideoMeta.Caption c = new VideoMeta.Caption(captionWithInfo.first, ci.lang, ci.label, ci.isDefault, ci.captionName);
				if (new File(captionWithInfo.first).exists()) {
					subtitleTracks.add(c);
				}
			}
		} else {
			// create dash media source from underlying data source factory
			dashSource = new DashMediaSource.Factory(dataSourceFactory)
					.setDrmSessionManagerProvider(drmSessionManager != null ?
							(mediaItem -> drmSessionManager) : new DefaultDrmSessionManagerProvider())
					.createMediaSource(new MediaItem.Builder()
							.setUri(uri)
							.setMimeType(MimeTypes.APPLICATION_MPD)
							.build());
		}

		// The listener is attached to the video source before any merging, so its load events
		// reach eventLoggerHandler.
		dashSource.addEventListener(eventLoggerHandler, mediaSourceEventListener);

		// With no captions the bare video source is returned, without a MergingMediaSource.
		if (subtitleTracks.isEmpty()) {
			return dashSource;
		}

		try {
			// Only the caption chosen by selectTrack gets SELECTION_FLAG_DEFAULT. Each caption
			// becomes a WebVTT single-sample source with unset duration, read through the same
			// data source factory as the video.
			final VideoMeta.Caption preferred = VdoUtils.selectTrack(subtitleTracks);
			// add subtitle sources
			List<MediaSource> listSubtitleSources = new ArrayList<>();
			for (VideoMeta.Caption c: subtitleTracks) {
				Uri subUri = Uri.parse(c.url);
				MediaItem.SubtitleConfiguration subMediaItem = new MediaItem.SubtitleConfiguration.Builder(subUri)
						.setMimeType(MimeTypes.TEXT_VTT)
						.setLanguage(c.lang)
						.setSelectionFlags(c.equals(preferred) ? C.SELECTION_FLAG_DEFAULT : 0)
						.setLabel(c.label)
						.build();
				MediaSource subSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
						.createMediaSource(subMediaItem, C.TIME_UNSET);
				listSubtitleSources.add(subSource);
			}

			// merge media sources
			MediaSource[] mergedSources = new MediaSource[1 + listSubtitleSources.size()];
			mergedSources[0] = dashSource;
			for (int si = 0; si < listSubtitleSources.size(); ++si) {
				mergedSources[si + 1] = listSubtitleSources.get(si);
			}
			return new MergingMediaSource(mergedSources);
		} catch (Exception e) {
			// Any failure while building subtitle sources drops all of them and plays the video
			// alone.
			VdoUtils.logInfo("VdoDash", Log.getStackTraceString(e));
			return dashSource;
		}
	}

	@Override
	protected PlaybackError mapPlaybackError(PlaybackException exoPlaybackException) {
		final ExoPlaybackException exoPlaybackError = (ExoPlaybackException) exoPlaybackException;
		String exceptionSourceClass = "unexpected";
		int refinedErrorCode;
		String errorMessage = null;
		int httpStatus = -1;
		String httpUrl = null;
		Throwable innerException = null;
		if (exoPlaybackError.type == ExoPlaybackException.TYPE_SOURCE) {
			exceptionSourceClass = "source";
			final Exception e = exoPlaybackError.getSourceException();
			innerException = e;
			if (e instanceof DrmSession.DrmSessionException) {
				final Pair<Integer, String> errorPair = mapDrmError((DrmSession.DrmSessionException) e);
				refinedErrorCode = errorPair.first;
				errorMessage = errorPair.second;
			} else if (e instanceof HttpDataSource.HttpDataSourceException) {
				try {
					// The URI chain can be null; the NPE is swallowed, httpUrl stays null, and the
					// failure is classed as a non-manifest network error.
					httpUrl = ((HttpDataSource.HttpDataSourceException) e).dataSpec.uri.toString();
				} catch (NullPointerException ne) {
					// ignore
				}
				if (e instanceof HttpDataSource.InvalidResponseCodeException) {
					httpStatus = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
				}

				if (httpUrl != null && httpUrl.contains("mpd")) {
					refinedErrorCode = (httpStatus < 400 || httpStatus >= 500) ?
						((httpStatus < 500 || httpStatus >= 600) ? ErrorCodes.ERROR_GETTING_MANIFEST : ErrorCodes.ERROR_GETTING_MANIFEST_SERVER_ERROR) : ErrorCodes.ERROR_GETTING_MANIFEST_INVALID_REQUEST;
				} else {
					refinedErrorCode = (httpStatus < 400 || httpStatus >= 500) ?
						((httpStatus < 500 || httpStatus >= 600) ? ErrorCodes.NETWORK_ERROR_HTTP_DATASOURCE : ErrorCodes.NETWORK_ERROR_SERVER_ERROR) : ErrorCodes.NETWORK_ERROR_INVALID_REQUEST;
				}
			} else if (e instanceof ParserException) {
				refinedErrorCode = ErrorCodes.PARSER_ERROR;
			} else if (request.params.offlinePlayback && ! request.online) {
				// check if error pertains to offline file scenario
				refinedErrorCode = mapFileSourceError(e);
			} else {
				refinedErrorCode = ErrorCodes.NETWORK_ERROR;
			}
		} else if (exoPlaybackError.type == ExoPlaybackException.TYPE_RENDERER) {
			exceptionSourceClass = "renderer";
			final Exception e = exoPlaybackError.getRendererException();
			innerException = e;
			if (e instanceof DrmSession.DrmSessionException) {
				final Pair<Integer, String> errorPair = mapDrmError((DrmSession.DrmSessionException) e);
				refinedErrorCode = errorPair.first;
				errorMessage = errorPair.second;
			} else if (e instanceof MediaCodec.CryptoException) {
				refinedErrorCode = mapCryptoError((MediaCodec.CryptoException) e);
			} else if (e instanceof MediaCodecRenderer.DecoderInitializationException) {
				refinedErrorCode = ErrorCodes.DECODER_INITIALIZATION_FAILED;
			} else {
				refinedErrorCode = ErrorCodes.RENDERER_ERROR;
			}
		} else {
			exceptionSourceClass = "unexpected";
			final Throwable e = exoPlaybackError.getUnexpectedException();
			innerException = e;
			// The surface check runs only on API 21 and above; older devices always get
			// INTERNAL_ERROR here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isSurfaceError(e)) {
				refinedErrorCode = ErrorCodes.SET_OUTPUT_SURFACE_ERROR;
			} else {
				refinedErrorCode = ErrorCodes.INTERNAL_ERROR;
			}
		}

		// Holds the source class label, HTTP status and URL when known, and the inner exception's
		// stack trace.
		final HttpErrorDetails detail = new HttpErrorDetails(exceptionSourceClass, httpStatus, httpUrl,
				innerException != null ? Log.getStackTraceString(innerException) : null);
		VdoUtils.logInfo("VdoDash", "epError: " + detail.toString() + "--" + Log.getStackTraceString(exoPlaybackError));

		// Code 2036 also clears the cache before the error is returned.
		if (refinedErrorCode == 2036) {
			clearCache();
		}
		// A message already taken from the DRM mapping is kept; otherwise it is looked up by code.
		if (errorMessage == null) {
			errorMessage = ErrorMessages.getMessage(refinedErrorCode);
		}
		return new PlaybackError(refinedErrorCode, errorMessage, detail);
	}

	// maps errors for file-uri
	private int mapFileSourceError(Exception cause) {
		Throwable innerException = cause;
		final int errorCode;
		if (innerException instanceof FileDataSource.FileDataSourceException) {
			while (innerException != null) {
				if (innerException instanceof FileNotFoundException) {
					return ErrorCodes.OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND;
				}
				innerException = innerException.getCause();
			}
			errorCode = ErrorCodes.OFFLINE_SOURCE_ERROR;
		} else if ("PlaceholderDataSource cannot be opened".equals(
				cause.getMessage())) {
			errorCode = ErrorCodes.OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND;
		} else {
			errorCode = ErrorCodes.OFFLINE_SOURCE_ERROR;
		}
		return errorCode;
	}

	/**
	 * The callback's true flag makes ExoPlayer send license requests to licUrl even if the
	 * manifest names another URL. Only this online manager sets LicenseSession.RetryPolicy for
	 * license load errors.
	 */
	private DrmSessionManager createDrmSessionManager(String userAgent, String licUrl) {
		final UUID drmSchemeUuid = C.WIDEVINE_UUID;
		final DefaultHttpDataSource.Factory drmDsFactory =
				new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

		HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licUrl, true, drmDsFactory);

		final String href = getHref();

		final LicenseSession session = new LicenseSession(false, true,
				request.params, request.keyId, licUrl, drmCallback, drmEventHandler, href);
		final DrmSessionManager sessionManager;
		sessionManager = new DefaultDrmSessionManager.Builder()
				.setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
				.setLoadErrorHandlingPolicy(new LicenseSession.RetryPolicy())
				.build(session);

		return sessionManager;
	}

	/**
	 * Uses the fixed user agent "VdoDash". MODE_PLAYBACK with the key set makes ExoPlayer play
	 * from the stored license rather than request a new one.
	 */
	private DrmSessionManager createOfflineDrmSessionManager(byte[] keySetId, String licenseUrl) {
		final UUID drmSchemeUuid = C.WIDEVINE_UUID;

		final DefaultHttpDataSource.Factory drmDsFactory =
				new DefaultHttpDataSource.Factory().setUserAgent("VdoDash");

		HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, true, drmDsFactory);

		final LicenseSession session = new LicenseSession(true, true,
				request.params, null, licenseUrl, drmCallback, null);
		final DefaultDrmSessionManager drmSessionManager;
		drmSessionManager = new DefaultDrmSessionManager.Builder()
				.setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
				.build(session);
		drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);

		return drmSessionManager;
	}

	/**
	 * Classifies by the DRM session exception's cause; a missing cause gives 1250. Checks run in
	 * order, and API-level guards protect classes that only exist from those levels. License
	 * errors split by status and request type: a key request answered with 503 gives 5152, and a
	 * non-key request answered with 404 gives 6178. A server-supplied positive code passes through
	 * with its own message.
	 */
	private static Pair<Integer, String> mapDrmError(DrmSession.DrmSessionException e) {
		Throwable drmError = e.getCause();
		if (drmError == null) {
			return errorPair(1250);
		}

		final int errorCode;
		String errorMessage = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && drmError instanceof NotProvisionedException) {
			errorCode = 1253;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && drmError instanceof ResourceBusyException) {
			errorCode = 6161;
		}
		else if (drmError instanceof MediaDrmCallbackException) {
			Throwable mdce = drmError.getCause();
			if (mdce instanceof KeysExpiredException) {
				errorCode = 6187;
			}
			else if (mdce instanceof LicenseSession.LicenseError) {
				LicenseSession.LicenseError le = (LicenseSession.LicenseError) mdce;
				boolean onKey = (le.type == LicenseSession.RequestType.KEY);
				Throwable lce = mdce.getCause();
				if (lce instanceof HttpDataSource.InvalidResponseCodeException) {
					int httpStatus = ((HttpDataSource.InvalidResponseCodeException) lce).responseCode;
					if (httpStatus >= 400 && httpStatus < 500) {
						errorCode = onKey ? 2005 : 6178;
					} else if (httpStatus >= 500 && httpStatus < 600) {
						errorCode = onKey ? 5152 : 6179;
					} else {
						errorCode = onKey ? 5153 : 6197;
					}
				}
				else if (lce instanceof IOException) {
					// connection error
					errorCode = onKey ? 5151 : 6198;
				}
				else if (le.code > 0) {
					errorCode = le.code;
					errorMessage = le.message;
				}
				else {
					int httpStatus = le.httpStatus;
					if (httpStatus >= 400 && httpStatus < 500) {
						errorCode = onKey ? 2005 : 6178;
					} else if (httpStatus >= 500 && httpStatus < 600) {
						errorCode = onKey ? 5152 : 6179;
					} else {
						errorCode = onKey ? 5150 : 6177;
					}
				}
			}
			else {
				errorCode = 1250;
			}
		}
		else if (drmError instanceof MediaCryptoException) {
			errorCode = 6163;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && drmError instanceof DeniedByServerException) {
			errorCode = 6164;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drmError instanceof MediaDrm.MediaDrmStateException) {
			// Framework state errors are told apart only by substrings of their message; null or
			// unmatched text falls back to 6156.
			final String str = drmError.getMessage();
			if (str != null && str.contains("Failed to get provision request")) {
				errorCode = 6176;
			} else if (str != null && str.contains("Failed to handle provision response")) {
				errorCode = 6181;
			} else if (str != null && str.contains("Failed to get key request")) {
				errorCode = 6166;
			} else if (str != null && str.contains("Failed to handle key response")) {
				errorCode = 6172;
			} else if (str != null && str.contains("Failed to restore keys")) {
				errorCode = 6186;
			} else {
				errorCode = 6156;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drmError instanceof MediaDrmResetException) {
			errorCode = 6157;
		}
		else if (drmError instanceof IllegalStateException) {
			final String str = drmError.getMessage();
			// An unsupported-scheme message maps to the same 1250 used for unknown causes.
			if (str != null && str.contains("Media does not support uuid")) {
				errorCode = 1250;
			} else {
				errorCode = 6155;
			}
		}
		else {
			errorCode = 1250;
		}

		return errorPair(errorCode, errorMessage);
	}

	private static Pair<Integer, String> errorPair(int errorCode) {
		return errorPair(errorCode, null);
	}

	/**
	 * A null message is filled from ErrorMessages, so a message passed in explicitly takes
	 * priority.
	 */
	private static Pair<Integer, String> errorPair(int errorCode, String errorMessage) {
		if (errorMessage == null) {
			errorMessage = ErrorMessages.getMessage(errorCode);
		}

		return Pair.create(errorCode, errorMessage);
	}

	/**
	 * Maps the MediaCodec crypto error constants one to one; any code not listed gives 6196.
	 */
	private static int mapCryptoError(MediaCodec.CryptoException e) {
		final int errorCode;
		switch(e.getErrorCode()) {
			case MediaCodec.CryptoException.ERROR_NO_KEY:
				errorCode = 6190;
				break;

			case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
				errorCode = 6191;
				break;

			case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
				errorCode = 6192;
				break;

			case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
				errorCode = 6193;
				break;

			case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
				errorCode = 6194;
				break;

			default:
				errorCode = 6196;
		}
		return errorCode;
	}
}
