/*
 * Builds on first use, and keeps in static fields, the offline download setup: one database
 * provider, one SimpleCache per folder, one HTTP data source factory, and a download manager with
 * its tracker. initialize creates the manager and tracker together the first time
 * getDownloadManager or getDownloadTracker is called, using the database provider, the cache in
 * the download folder's "exoplayer" subfolder and the HTTP factory. Per-request methods read the
 * request's data bytes as UTF-8 JSON, either for a "localStorageFolder" path (falling back to that
 * default cache folder) or for a "captions" array. getNotificationHelper reads downloadTracker, so
 * initialize must have run before it is called.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.common.base.Charsets;
import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to download content.
 */
public final class DownloadUtil {
    /**
     * Resolved on the first getDownloadFolder call and never reset, so a later setCustomFolder
     * does not move it.
     */
    private static File downloadFolder;

    /* user agent for http requests */
    private static final String userAgent = "VdoPlayer/" + BuildConfig.EXOPLAYER_VERSION + " (Linux; Android " + Build.VERSION.RELEASE
            + ") ExoPlayerLib/" + BuildConfig.EXOPLAYER_VERSION;

    /* custom download folder; null for default */
    protected static String customFolder = null;

    /**
     * Created together in initialize, so downloadManager and downloadTracker are either both null
     * or both set.
     */
    private static DownloadManager downloadManager;
    private static DownloadTracker downloadTracker;
    /**
     * One provider shared by every SimpleCache and DownloadManager created here.
     */
    private static DatabaseProvider databaseProvider;
    private static VdoDownloadNotificationHelper notificationHelper;
    private static Cache downloadCache;
    /**
     * Built once; building it also installs a process-wide default CookieHandler.
     */
    private static HttpDataSource.Factory httpDataSourceFactory;

    /* stores cache data source factories created, one per cache folder */
    private static final HashMap<File, CacheDataSource.Factory> cacheDataSourceFactories =
            new HashMap<>();

    /* stores simple caches opened, one per cache folder */
    private static final HashMap<File, SimpleCache> simpleCaches =
            new HashMap<>();


    /**
     * Creates the renderers factory used for playback.
     * @return render factory instance
     */
    public static RenderersFactory createRenderersFactory(Context context) {
        // Built on the application context rather than the passed one; asynchronous MediaCodec
        // queueing is forced on and extension renderers are turned off.
        return new DefaultRenderersFactory(context.getApplicationContext())
                .forceEnableMediaCodecAsynchronousQueueing()
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    /**
     * Hands out at most one SimpleCache per folder, because the library lets only one SimpleCache
     * use a directory at a time in a process. It is not synchronized itself, but every caller here
     * is a synchronized method on this class.
     */
    private static SimpleCache openSimpleCache(Context context, File cacheFolder) {
        if (simpleCaches.containsKey(cacheFolder)) {
            // reuse the instance already opened for this folder
            return simpleCaches.get(cacheFolder);
        }

        // NoOpCacheEvictor never evicts, so downloaded media stays on disk until it is removed
        // explicitly.
        SimpleCache simpleCache = new SimpleCache(
                cacheFolder, new NoOpCacheEvictor(), getDatabaseProvider(context));
        simpleCaches.put(cacheFolder, simpleCache);
        return simpleCache;
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null){
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The fallback folder used when a request has no localStorageFolder is this same path,
            // so both resolve to the same SimpleCache in the map.
            File cacheFolder = new File(getDownloadFolder(context), "exoplayer");
            downloadCache = openSimpleCache(context, cacheFolder);
        }
        return downloadCache;
    }

    public static synchronized File getDownloadFolder(Context context) {
        if (downloadFolder == null) {
            String downloadFoldername = "offlineVdos";

            /* use user-specified folder instead if available */
            if (customFolder == null) {
                // getExternalFilesDir returns null when external storage is unavailable; the
                // folder then goes under internal storage, for example "<files dir>/offlineVdos".
                File externalFilesDir = context.getExternalFilesDir(null);
                String baseFilesPath;
                if (externalFilesDir != null) {
                    baseFilesPath = externalFilesDir.getPath();
                } else {
                    baseFilesPath = context.getFilesDir().getPath();
                }

                downloadFolder = new File(baseFilesPath + File.separator + downloadFoldername);
            } else {
                // A custom folder is used as given, without "offlineVdos" appended.
                downloadFolder = new File(customFolder);
            }
        }

        return downloadFolder;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        initialize(context);
        return downloadManager;
    }

    public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
        // downloadTracker is dereferenced here, so getDownloadManager or getDownloadTracker must
        // have been called first.
        if (notificationHelper == null) {
            Class<? extends VdoDownloadNotificationHelper> notificationHelperClazz =
                    downloadTracker.getNotificationHelperClass();
            if (notificationHelperClazz != null) {
                try {
                    // The configured class needs a public (Context, String) constructor; it
                    // receives the same channel id as the default helper.
                    notificationHelper = notificationHelperClazz
                            .getConstructor(Context.class, String.class)
                            .newInstance(context, "download_channel");
                } catch (InvocationTargetException e) {
                    // Reflection failures are only logged; notificationHelper stays null and the
                    // default helper below is used.
                    VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
                } catch (NoSuchMethodException e) {
                    VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
                } catch (IllegalAccessException e) {
                    VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
                } catch (InstantiationException e) {
                    VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
                }
            }

            // Reached when no class is configured or its construction failed.
            if (notificationHelper == null) {
                notificationHelper = new VdoDownloadNotificationHelper(
                        context, "download_channel");
            }
        }
        return notificationHelper;
    }

    public static synchronized DownloadTracker getDownloadTracker(Context context) {
        initialize(context);
        return downloadTracker;
    }

    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
            // them; setDefault makes this manager apply to every HttpURLConnection in the process.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        }

        return httpDataSourceFactory;
    }

    private static synchronized void initialize(Context context) {
        // Only downloadManager is checked, because the tracker is always created in the same
        // block.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(
                    context,
                    getDatabaseProvider(context),
                    getDownloadCache(context),
                    getHttpDataSourceFactory(),
                    Executors.newFixedThreadPool( // threads for download
                            6));
            // The tracker shares the same HTTP factory and the manager just built.
            downloadTracker = new DownloadTracker(
                    context,
                    getHttpDataSourceFactory(),
                    downloadManager);
        }
    }


    /**
     * get cached data source factory to play a download
     */
    public static synchronized CacheDataSource.Factory getCacheDataSourceFactory(Context context, DownloadRequest downloadRequest) {
        File downloadFolder = null;
        try {
            // A missing, non-JSON or key-less data payload raises JSONException and sends the
            // request to the default cache folder.
            JSONObject jsonObject = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
            String localStorageFolder = jsonObject.getString("localStorageFolder");
            downloadFolder = new File(localStorageFolder);
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
            downloadFolder = new File(getDownloadFolder(context), "exoplayer");
        }

        // Factories are keyed by folder, so requests stored in the same folder share one factory
        // and one cache.
        if (cacheDataSourceFactories.containsKey(downloadFolder)) {
            // reuse the factory already created for this folder
            return cacheDataSourceFactories.get(downloadFolder);
        }

        // The cache is opened through the shared per-folder map, so it is the same instance a
        // download manager for that folder uses.
        CacheDataSource.Factory cacheDataSourceFactory =
                createCacheDataSourceFactory(
                        getSimpleCache(context.getApplicationContext(), downloadFolder)
                );
        cacheDataSourceFactories.put(downloadFolder, cacheDataSourceFactory);
        return cacheDataSourceFactory;
    }


    /**
     * Use this method to create reference to a download manager for a given location.
     */
    public static synchronized DownloadManager createDownloadManager(Context context, DownloadRequest downloadRequest) {
        // Resolves the folder the same way as getCacheDataSourceFactory.
        File downloadFolder = null;
        try {
            JSONObject jsonObject = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
            String localStorageFolder = jsonObject.getString("localStorageFolder");
            downloadFolder = new File(localStorageFolder);
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
            downloadFolder = new File(getDownloadFolder(context), "exoplayer");
        }

        // If this folder already has an open cache, for example the default one, the new manager
        // shares it.
        SimpleCache simpleCache = openSimpleCache(context, downloadFolder);

        // Every call builds a new manager and a new six-thread pool; the result is not stored in
        // downloadManager.
        return new DownloadManager(
                context,
                getDatabaseProvider(context),
                simpleCache,
                getHttpDataSourceFactory(),
                Executors.newFixedThreadPool( // threads for download
                        6)
        );
    }

    private static synchronized SimpleCache getSimpleCache(Context context, File downloadFolder) {
        return openSimpleCache(context, downloadFolder);
    }

    public static synchronized void setCustomFolder(String folder) {
        // Takes effect only if called before getDownloadFolder first resolves the folder.
        customFolder = folder;
    }

    /**
     * Use this to read video captions which have been downloaded.
     * @param downloadRequest the request supplied to download manager
     * @return the captions paths with the caption info
     */
    public static List<Pair<String, VideoMeta.Caption>> getCaptionsWithInfo(DownloadRequest downloadRequest) {
        List<Pair<String, VideoMeta.Caption>> captions = new ArrayList<>();
        try {
            String rawData = new String(downloadRequest.data, Charsets.UTF_8);
            JSONObject jsonObject = new JSONObject(rawData);
            // Each entry needs "caption_path" and "caption_info"; a JSONException stops parsing
            // and returns the entries added so far. For example, with three entries where the
            // second lacks "caption_path", only the first is returned.
            JSONArray captionsJSONArray = jsonObject.getJSONArray("captions");
            for (int i = 0; i < captionsJSONArray.length(); i++) {
                JSONObject captionJSON = captionsJSONArray.getJSONObject(i);
                String captionPath = captionJSON.getString("caption_path");
                VideoMeta.Caption captionInfo = VideoMeta.Caption.fromJson(captionJSON.getJSONObject("caption_info"));
                captions.add(new Pair<>(captionPath, captionInfo));
            }
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
        }

        return captions;
    }


    /**
     * Use this to read captions path, which have been downloaded.
     * @param downloadRequest the request supplied to download manager
     * @return the captions paths
     */
    public static List<String> getCaptionPaths(DownloadRequest downloadRequest) {
        List<String> captionPaths = new ArrayList<>();
        try {
            String rawData = new String(downloadRequest.data, Charsets.UTF_8);
            JSONObject jsonObject = new JSONObject(rawData);
            JSONArray captionsJSONArray = jsonObject.getJSONArray("captions");
            for (int i = 0; i < captionsJSONArray.length(); i++) {
                JSONObject captionJSON = captionsJSONArray.getJSONObject(i);
                // Same partial result on failure: entries read before the bad one are kept, and
                // missing data gives an empty list.
                captionPaths.add(captionJSON.getString("caption_path"));
            }
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadUtil", Log.getStackTraceString(e));
        }

        return captionPaths;
    }


    private static CacheDataSource.Factory createCacheDataSourceFactory(Cache cache) {
        // A null write sink makes the cache read-only; FLAG_IGNORE_CACHE_ON_ERROR makes a source
        // stop using the cache for the rest of a request after a cache read error.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheWriteDataSinkFactory(null) // read-only cache
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
}
