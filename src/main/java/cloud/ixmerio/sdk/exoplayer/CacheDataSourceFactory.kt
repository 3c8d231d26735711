/*
 * Builds ExoPlayer data sources that read through one shared SimpleCache. Cached bytes come from
 * files, while misses go to a fresh upstream source and are written back. The cache comes from
 * SimpleCacheSingleton, so maxCacheSize counts only when that cache is first created.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

/**
 * exoplayer라이브러리의 DataSource.Factory를 사용하여 SimpleCache 기반의 dataSource 생성
 */
class CacheDataSourceFactory(
    private val context: Context,
    private val defaultDatasourceFactory: DefaultDataSource.Factory,
    private val maxCacheSize: Long,
    private val maxFileSize: Long
) : DataSource.Factory {

    /**
     * 새로운 DataSource를 생성합니다.
     * @return CacheDataSource 객체
     */
    override fun createDataSource(): DataSource {
        // 캐시 데이터 소스 생성
        val simpleCache =  SimpleCacheSingleton.getInstance(context, maxCacheSize).simpleCache
        // Cache files are split at maxFileSize. A failed cache read falls back to upstream, and a
        // span another source holds is waited for rather than bypassed.
        return CacheDataSource(
            /* cache = */ simpleCache,
            /* upstreamDataSource = */ defaultDatasourceFactory.createDataSource(),
            /* cacheReadDataSource = */ FileDataSource(),
            /* cacheWriteDataSink = */ CacheDataSink(simpleCache, maxFileSize),
            /* flags = */ CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR or CacheDataSource.FLAG_BLOCK_ON_CACHE,
            /* eventListener = */ null
        )
    }
}
