package com.ralronia.aegis.media;

/**
 * Interface that defines all possible error codes that can be sent as {@link ErrorDescription}
 * to {@link com.ralronia.aegis.player.VdoPlayer.VdoInitListener}/
 * {@link com.ralronia.aegis.offline.VdoDownloadManager.InitializationListener}/
 * {@link com.ralronia.aegis.player.VdoPlayer.PlayerEventListener}/
 * {@link com.ralronia.aegis.offline.VdoDownloadManager.DownloadEventListener}
 */
@SuppressWarnings("WeakerAccess")
public final class ErrorCodes {

    /**
     * 0. Success
     */
    public static final int SUCCESS = 0;

    // 1000 series codes

    /**
     * 1201. An unexpected error occurred in the Android system
     */
    public static final int SYSTEM_INTERNAL_ERROR = 1201;

    /**
     * 1202. ADB debugging is enabled
     */
    public static final int ADB_DEBUGGING_ENABLED = 1202;

    /**
     * 1203. Version mismatch between ralronia sdk's exoplayer dependency and application's exoplayer dependency
     */
    public static final int EXOPLAYER_VERSION_MISMATCH = 1203;

    /**
     * 1220. No supported media delivery format found
     */
    public static final int NO_SUPPORTED_MEDIA_DELIVERY_FORMAT = 1220;

    /**
     * 1221. SDK incompatible with the current build. Upgrade Required
     */
    public static final int SDK_INCOMPATIBLE_UPGRADE_REQUIRED = 1221;

    /**
     * 1222. No support for preferred/demanded media delivery format in offline (download) scenario
     */
    public static final int NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT = 1222;

    /**
     * 1250. Unspecified DRM error
     */
    public static final int UNKNOWN_DRM_ERROR = 1250;

    /**
     * 1251. DRM not supported
     */
    public static final int DRM_NOT_SUPPORTED = 1251;

    /**
     * 1252. Device security level/ capabilities are insufficient
     */
    public static final int DRM_SECURITY_LEVEL_INSUFFICIENT = 1252;

    /**
     * 1253. Device is not provisioned for DRM playback
     */
    public static final int DEVICE_NOT_PROVISIONED = 1253;

    /**
     * 1260. DRM Provisioning has been denied
     */
    public static final int PROVISIONING_DENIED = 1260;

    /**
     * 1265. Key Request Failed because device is not provisioned for DRM
     */
    public static final int FAILED_TO_CREATE_KEY_REQUEST_NOT_PROVISIONED = 1265;

    /**
     * 1270. SafetyNetVerification failed a DRM provisioning operation.
     */
    public static final int SAFETYNET_VERIFICATION_FAILED = 1270;

    /**
     * 1271. SafetyNet verification failed a DRM provisioning operation because device does not have play services
     */
    public static final int SAFETYNET_VERIFICATION_FAILED_PLAY_SERVICES_NOT_AVAILABLE = 1271;

    // 3000 series codes

    /**
     * 3100. Invalid meta data format
     */
    public static final int META_DATA_BAD_FORMAT = 3100;

    /**
     * 3101. Invalid offline meta data format
     */
    public static final int OFFLINE_META_DATA_BAD_FORMAT = 3101;

    /**
     * 3102. Parse error generated with meta data
     */
    public static final int META_DATA_BAD_FORMAT_PARSE_ERROR = 3102;

    /**
     * 3103. Error creating JoinSessionInfo from title info response
     */
    public static final int META_DATA_BAD_FORMAT_JOIN_SESSION = 3103;

    /**
     * 3104. Error parsing selected media delivery format
     */
    public static final int META_DATA_BAD_FORMAT_PARSING_SELECTED_TECH = 3104;

    /**
     * 3105. Error parsing title info to create MediaInfo
     */
    public static final int META_DATA_BAD_FORMAT_PARSING_TITLE = 3105;

    /**
     * 3106. Error creating OptionsFetcher
     */
    public static final int META_DATA_BAD_FORMAT_OPTIONS_FETCHER = 3106;

    /**
     * 3107. Manifest url not created using the input title info response
     */
    public static final int META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED = 3107;

    /**
     * 3108. Track options not created using the input manifest
     */
    public static final int META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED = 3108;

    // 4000 series codes

    /**
     * 4010. Null OTP/ signature found in offline license
     */
    public static final int NULL_OTP_OR_SIGNATURE = 4010;

    /**
     * 4011. Invalid OTP/ signature found in offline license
     */
    public static final int INVALID_OTP_OR_SIGNATURE = 4011;

    /**
     * 4015. Null playback info found in offline license
     */
    public static final int NULL_PLAYBACK_INFO = 4015;

    /**
     * 4016. Invalid playback info
     */
    public static final int PLAYBACK_INFO_BAD_FORMAT = 4016;

    /**
     * 4017. Invalid playback info in offline license
     */
    public static final int INVALID_PLAYBACK_INFO = 4017;

    /**
     * 4100. Null init params supplied to {@link com.ralronia.aegis.player.VdoPlayer}
     */
    public static final int NULL_INIT_PARAMS = 4100;

    /**
     * 4101. Invalid init params supplied to {@link com.ralronia.aegis.player.VdoPlayer}
     */
    public static final int INVALID_INIT_PARAMS = 4101;

    /**
     * 4102. Media not found for supplied offline media id
     */
    public static final int OFFLINE_MEDIA_NOT_FOUND = 4102;

    // 5000 series codes

    /**
     * 5110. Network error: general error
     */
    public static final int NETWORK_ERROR = 5110;
    /**
     * 5111. Network is unreachable
     */
    public static final int NETWORK_UNREACHABLE = 5111;

    /**
     * 5112. Network error: invalid request
     */
    public static final int NETWORK_ERROR_INVALID_REQUEST = 5112;

    /**
     * 5113. Network error: server error
     */
    public static final int NETWORK_ERROR_SERVER_ERROR = 5113;

    /**
     * 5114. Network error: http data source error
     */
    public static final int NETWORK_ERROR_HTTP_DATASOURCE = 5114;

    /**
     * 5120. Failed to get streaming meta data: general error
     */
    public static final int ERROR_GETTING_META = 5120;

    /**
     * 5121. Failed to get streaming meta data: Network unreachable
     */
    public static final int ERROR_GETTING_META_NETWORK_UNREACHABLE = 5121;

    /**
     * 5122. Failed to get streaming meta data: invalid request
     */
    public static final int ERROR_GETTING_META_INVALID_REQUEST = 5122;

    /**
     * 5123. Failed to get streaming meta data: server error
     */
    public static final int ERROR_GETTING_META_SERVER_ERROR = 5123;

    /**
     * 5124. Failed to get streaming meta data: network IO error
     */
    public static final int ERROR_GETTING_META_NETWORK_IO_ERROR = 5124;

    /**
     * 5125. Error loading offline meta
     */
    public static final int ERROR_LOADING_OFFLINE_META = 5125;

    /**
     * 5126. Failed to get download meta data: general error
     */
    public static final int ERROR_GETTING_DOWNLOAD_META = 5126;

    /**
     * 5127. Failed to get download meta data: invalid request
     */
    public static final int ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST = 5127;

    /**
     * 5128. Failed to get download meta data: server error
     */
    public static final int ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR = 5128;

    /**
     * 5129. Failed to get download meta data: network IO error
     */
    public static final int ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR = 5129;

    /**
     * 5130. Failed to get streaming manifest: general error
     */
    public static final int ERROR_GETTING_MANIFEST = 5130;
    /**
     * 5131. Failed to get streaming manifest: Network unreachable
     */
    public static final int ERROR_GETTING_MANIFEST_NETWORK_UNREACHABLE = 5131;
    /**
     * 5132. Failed to get streaming manifest: invalid request
     */
    public static final int ERROR_GETTING_MANIFEST_INVALID_REQUEST = 5132;
    /**
     * 5133. Failed to get streaming manifest: server error
     */
    public static final int ERROR_GETTING_MANIFEST_SERVER_ERROR = 5133;
    /**
     * 5134. Failed to get streaming manifest: network IO error
     */
    public static final int ERROR_GETTING_MANIFEST_NETWORK_IO_ERROR = 5134;

    /**
     * 5150. Unspecified DRM Key request error
     */
    public static final int KEY_REQUEST_FAILED = 5150;

    /**
     * 5151. Network error during DRM key request
     */
    public static final int KEY_REQUEST_FAILED_NETWORK_IO_ERROR = 5151;

    /**
     * 5152. DRM server error
     */
    public static final int KEY_REQUEST_FAILED_SERVER_ERROR = 5152;

    /**
     * 5153. Invalid response from drm server
     */
    public static final int KEY_REQUEST_FAILED_INVALID_RESPONSE = 5153;

    /**
     * 2005. DRM key request failed: invalid request
     */
    public static final int KEY_REQUEST_FAILED_INVALID_REQUEST = 2005;

    /**
     * 5160. Error in offline media source
     */
    public static final int OFFLINE_SOURCE_ERROR = 5160;

    /**
     * 5161. Offline media not found at the specified storage path
     */
    public static final int OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5161;

    // 6000 series codes

    /**
     * 6101. An unexpected internal error occurred in the player
     */
    public static final int INTERNAL_ERROR = 6101;

    /**
     * 6102. An unexpected internal error occurred in the player: database error
     */
    public static final int INTERNAL_DB_ERROR = 6102;

    /**
     * 6110. Player host not ready
     */
    public static final int PLAYER_HOST_NOT_READY = 6110;

    /**
     * 6120. Unspecified renderer error
     */
    public static final int RENDERER_ERROR = 6120;

    /**
     * 6121. An error occurred while setting the output surface
     */
    public static final int SET_OUTPUT_SURFACE_ERROR = 6121;

    /**
     * 6122. Decoder initialization failure
     */
    public static final int DECODER_INITIALIZATION_FAILED = 6122;

    /**
     * 6130. Unspecified parser error
     */
    public static final int PARSER_ERROR = 6130;

    /**
     * 6151. Failed to initiate the CDM
     */
    public static final int FAILED_TO_INITIATE_CDM = 6151;

    /**
     * 6152. Failed to initiate the CDM due to illegal state
     */
    public static final int FAILED_TO_INITIATE_CDM_ILLEGAL_STATE_ERROR = 6152;

    /**
     * 6155. Illegal DRM State error occurred
     */
    public static final int ILLEGAL_DRM_STATE_ERROR = 6155;

    /**
     * 6156. Illegal Android MediaDrm State Error
     */
    public static final int ILLEGAL_MEDIA_DRM_STATE_ERROR = 6156;

    /**
     * 6157. DRM State Reset Error
     */
    public static final int DRM_STATE_RESET_ERROR = 6157;

    /**
     * 6160. Unspecified error occurred while opening DRM session
     */
    public static final int FAILED_TO_OPEN_DRM_SESSION = 6160;

    /**
     * 6161. Resource busy error occurred while opening DRM session
     */
    public static final int FAILED_TO_OPEN_DRM_SESSION_RESOURCE_BUSY = 6161;

    /**
     * 6162. Illegal state error occurred while opening DRM session
     */
    public static final int FAILED_TO_OPEN_DRM_SESSION_ILLEGAL_STATE_ERROR = 6162;

    /**
     * 6163. Media crypto error
     */
    public static final int MEDIA_CRYPTO_EXCEPTION = 6163;

    /**
     * 6164. DRM server denied error
     */
    public static final int DRM_SERVER_DENIED_ERROR = 6164;

    /**
     * 6165. Failed to create DRM key request
     */
    public static final int FAILED_TO_CREATE_KEY_REQUEST = 6165;

    /**
     * 6166. Failed to create DRM key request due to illegal state
     */
    public static final int FAILED_TO_CREATE_KEY_REQUEST_ILLEGAL_STATE_ERROR = 6166;

    /**
     * 6170. DRM Key response rejected
     */
    public static final int KEY_RESPONSE_REJECTED = 6170;
    /**
     * 6171. DRM Key response rejected due to server denied
     */
    public static final int KEY_RESPONSE_REJECTED_SERVER_DENIED = 6171;

    /**
     * 6172. DRM Key response rejected due to illegal state
     */
    public static final int KEY_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6172;

    /**
     * 6175. Failed to create DRM provision request
     */
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST = 6175;

    /**
     * 6176. Failed to create DRM provision request due to illegal state
     */
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST_ILLEGAL_STATE_ERROR = 6176;

    /**
     * 6177. DRM Provision Request Failed
     */
    public static final int PROVISION_REQUEST_FAILED = 6177;

    /**
     * 6178. DRM Provision Request Failed (Invalid request)
     */
    public static final int PROVISION_REQUEST_FAILED_INVALID_REQUEST = 6178;
    /**
     * 6179. DRM Provision Request Failed (Server error)
     */
    public static final int PROVISION_REQUEST_FAILED_SERVER_ERROR = 6179;

    /**
     * 6180. DRM Provision Response Rejected
     */
    public static final int PROVISION_RESPONSE_REJECTED = 6180;

    /**
     * 6181. DRM Provision Response Rejected (Illegal State)
     */
    public static final int PROVISION_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6181;

    /**
     * 6182. DRM Provision Response Rejected (server denied)
     */
    public static final int PROVISION_RESPONSE_REJECTED_SERVER_DENIED = 6182;

    /**
     * 6185. Failed to restore DRM offline keys
     */
    public static final int FAILED_TO_RESTORE_KEYS = 6185;

    /**
     * 6186. Failed to restore DRM offline keys due to illegal state
     */
    public static final int FAILED_TO_RESTORE_KEYS_ILLEGAL_STATE_ERROR = 6186;

    /**
     * 6187. DRM keys expired
     */
    public static final int DRM_KEYS_EXPIRED = 6187;

    /**
     * 6190. Crypto error: no key found
     */
    public static final int CRYPTO_EXCEPTION_NO_KEY_FOUND = 6190;

    /**
     * 6191. Crypto error: key expired
     */
    public static final int CRYPTO_EXCEPTION_KEY_EXPIRED = 6191;

    /**
     * 6192. Crypto error: resource busy
     */
    public static final int CRYPTO_EXCEPTION_RESOURCE_BUSY = 6192;

    /**
     * 6193. Crypto error: insufficient protection
     */
    public static final int CRYPTO_EXCEPTION_INSUFFICIENT_PROTECTION = 6193;

    /**
     * 6194. Crypto error: session not opened
     */
    public static final int CRYPTO_EXCEPTION_SESSION_NOT_OPENED = 6194;

    /**
     * 6195. Crypto error: unsupported operation
     */
    public static final int CRYPTO_EXCEPTION_UNSUPPORTED_OPERATION = 6195;

    /**
     * 6196. Crypto error: unknown reason
     */
    public static final int CRYPTO_EXCEPTION_REASON_UNKNOWN = 6196;

    /**
     * 6197. Invalid provisioning response from server
     */
    public static final int PROVISION_REQUEST_FAILED_INVALID_RESPONSE = 6197;

    /**
     * 6198. Network error during provision request
     */
    public static final int PROVISION_REQUEST_FAILED_NETWORK_IO_ERROR = 6198;
}
