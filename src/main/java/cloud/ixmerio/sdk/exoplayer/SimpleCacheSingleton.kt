/*
 * Keeps one SimpleCache per process over the SDK cache directory, with the custom LRU evictor
 * deciding what to drop. SimpleCache locks its folder, so a second instance on the same directory
 * would fail. The context and maxCacheSize passed to later getInstance calls are ignored.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context

import cloud.ixmerio.sdk.common.IxmeRioCommon

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.SimpleCache

class SimpleCacheSingleton(context: Context, maxCacheSize: Long) {
    private val customEvictor: CustomLeastRecentlyUsedCacheEvictor =  CustomLeastRecentlyUsedCacheEvictor(maxCacheSize)

    val simpleCache: SimpleCache

    init {
        simpleCache = SimpleCache(IxmeRioCommon.getCacheDirectory(context), customEvictor, StandaloneDatabaseProvider(context))
    }

    companion object {
        private var instance: SimpleCacheSingleton? = null

        @Synchronized
        fun getInstance(context: Context, maxCacheSize: Long): SimpleCacheSingleton {
            // Both the method annotation and the inner block take a lock, so creation runs only
            // once even when first calls overlap.
            if (instance == null) {
                synchronized(SimpleCacheSingleton::class.java) {
                    if (instance == null) {
                        instance = SimpleCacheSingleton(context, maxCacheSize)
                    }
                }
            }
            return instance!!
        }
    }
}
