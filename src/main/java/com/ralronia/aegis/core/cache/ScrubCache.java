/*
 * Builds one shared ExoPlayer data source factory on the first call and returns that same instance
 * on every later call. Reads are served from a SimpleCache in a "vdo_scrub_preview" folder under
 * the given directory. On a cache miss, data comes from a default upstream source with HTTP
 * support and is written back into the cache through a cache sink.
 */
package com.ralronia.aegis.core.cache;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class ScrubCache {
    private static CacheDataSource.Factory factory;
    public static CacheDataSource.Factory getCacheFactory(Context context, File internalStorage) {
        // The factory is built only once, so the context and directory passed on later calls are
        // ignored and the first directory stays in use.
        if (factory == null) {
            File tempDir = new File(internalStorage, "vdo_scrub_preview");
            // NoOpCacheEvictor never removes entries, so the folder keeps every span written to
            // it.
            SimpleCache cache = new SimpleCache(tempDir, new NoOpCacheEvictor(), new StandaloneDatabaseProvider(context));
            CacheDataSink.Factory cacheSinkFactory = new CacheDataSink.Factory()
                    .setCache(cache);
            DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory());
            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
            // FLAG_IGNORE_CACHE_ON_ERROR makes a read that hits a cache error carry on from
            // upstream instead of failing the playback request.
            factory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setCacheWriteDataSinkFactory(cacheSinkFactory)
                    .setCacheReadDataSourceFactory(fileDataSourceFactory)
                    .setUpstreamDataSourceFactory(defaultDataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return factory;
    }
}
