package cloud.ixmerio.sdk.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.CacheSpan

import java.util.TreeSet

class CustomLeastRecentlyUsedCacheEvictor(private val maxBytes: Long) : CacheEvictor {

    private var currentSize: Long = 0
    /**
     * Sorted by last touch time, oldest first; equal times fall back to the span's own order so
     * distinct spans are never merged as duplicates.
     */
    private val leastRecentlyUsed = TreeSet<CacheSpan>{ span1, span2 ->
        compare(span1,span2)
    }

    /**
     * Removes the oldest spans until the incoming bytes fit. For example, maxBytes 100,
     * currentSize 90 and requiredSpace 20 keeps evicting until currentSize is 80 or less.
     * It runs on the cache's calling thread, under the cache's lock, so the space is free before
     * the write starts.
     */
    private fun evictCache(cache: Cache, requiredSpace: Long) {
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            // Each removeSpan calls onSpanRemoved, which shrinks currentSize and the set; that
            // is what ends the loop.
            cache.removeSpan(leastRecentlyUsed.first())
        }
    }

    override fun onCacheInitialized() {
        // Nothing to do
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        leastRecentlyUsed.add(span)
        currentSize += span.length
        // Passing 0 trims only an existing overshoot.
        evictCache(cache, 0)
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        leastRecentlyUsed.remove(span)
        currentSize -= span.length
    }

    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        // A touch changes the timestamp, so the span is re-inserted to keep the set ordered.
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    override fun requiresCacheSpanTouches(): Boolean {
        return true
    }

    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        // Unknown length cannot be reserved ahead, so no eviction happens before writing.
        if (length == C.LENGTH_UNSET.toLong()) {
            return
        }
        evictCache(cache, length)
    }

    companion object{
        private fun compare(lhs: CacheSpan, rhs: CacheSpan): Int{
            val lhsLastTouchTimestamp = lhs.lastTouchTimestamp
            val rhsLastTouchTimestamp = rhs.lastTouchTimestamp
            // Subtracting then testing for zero only detects equality; ordering uses the direct
            // comparison below.
            return if (lhsLastTouchTimestamp - rhsLastTouchTimestamp == 0L) {
                lhs.compareTo(rhs)
            } else if (lhsLastTouchTimestamp < rhsLastTouchTimestamp) {
                -1
            } else {
                1
            }

        }
    }


}
