/*
 * Buffers encoded events in an in-memory deque mirrored in SQLite, so unsent events survive
 * restarts. enqueue loads the stored rows once, trims when the deque reaches its cap and appends
 * the new entry; flush then writes each entry without a row id to the store. drain hands up to
 * fifty entries from the head to a consumer, deletes their rows on success and puts them back at
 * the head on failure. Every method that changes the deque holds the queue's lock.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.util.Log
import java.util.ArrayDeque
import kotlin.math.max

/**
 * Queue based Event Manager
 *
 * @param context Android Context
 */
class EventQueue(context: Context) {
    /**
     * Entries whose id is -1 or below live only in memory; the others mirror a row of the store.
     */
    val pending = ArrayDeque<EventEntry>()
    val store = EventStore(context)

    @Volatile
    var loaded = false

    init {
        store.resetMaxEntries()
        store.resetTrimCount()
    }

    @Synchronized
    fun loadFromStore() {
        if (loaded) return
        // The flag is set before the work, so a load that fails is not tried again.
        loaded = true

        // Above 8192 stored rows, every row is deleted. From maxEntries up to that limit,
        // trimCount plus the excess rows are deleted: for example, 3000 rows with maxEntries 2048
        // and trimCount 100 lose 952 + 100 = 1052 rows and keep 1948.
        if (store.count() > MAX_STORE_SIZE) {
            if (!store.isDisabled()) {
                try {
                    store.dbHelper!!.writableDatabase.delete(store.tableName, null, null)

                    if (NTrackerLog.debugEnabled) {
                        Log.d("NTracker.d", "deleteAllEntries (${store.tableName})")
                    }
                } catch (e: Exception) {
                    if (NTrackerLog.debugEnabled) {
                        Log.d("NTracker.d", "exception : ${e.message}")
                    }
                }
            }
        } else if (!store.isDisabled()) {
            val count = store.count()
            if (count >= store.maxEntries) {
                try {
                    val remaining = max(0, count - store.maxEntries)
                    val discardCount = store.trimCount + remaining

                    store.dbHelper!!
                            .writableDatabase
                            .delete(
                                    store.tableName,
                                    StringBuilder().apply {
                                        append("ID IN ")
                                        append("(SELECT ID FROM ${store.tableName} LIMIT $discardCount )")
                                    }.toString(),
                                    null
                            )

                    if (NTrackerLog.debugEnabled) {
                        Log.d("NTracker.d", "truncate (${store.tableName}) : $discardCount")
                    }
                } catch (e: Exception) {
                    if (NTrackerLog.debugEnabled) {
                        Log.d("NTracker.d", "exception : ${e.message}")
                    }
                }
            }
        }

        try {
            // readEntries returns at most maxEntries rows, which are appended behind whatever the
            // deque already holds.
            pending.addAll(store.readEntries())

            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.e", "load : ${pending.size}")
            }
        } catch (ignored: Exception) {
            // no op.
        }
    }

    @Synchronized
    fun flush() {
        if (pending.isEmpty()) {
            return
        }

        try {
            pending.forEach {
                // store.insert returns -1 when the store is disabled or the insert fails, so such
                // entries stay unsaved and are tried again on the next flush.
                if (it.id <= -1) {
                    it.id = store.insert(it)
                }
            }
        } catch (e: Exception) {
            Log.e("NTracker.e", "failed to flush entries", e)
        }
    }

    @Synchronized
    fun enqueue(item: ByteArray) {
        if (!loaded) {
            loadFromStore()
        }

        try {
            if (pending.size >= MAX_IN_MEMORY_SIZE) {
                trimExcess()
            }

            val entry = EventEntry.EventEntryFactory.createFromBytes(item)
            if (entry == null) {
                if (NTrackerLog.debugEnabled) {
                    Log.d("NTracker.e", "failed to create entry.")
                }

                // An entry that cannot be built is dropped without a flush.
                return
            } else {
                pending.offer(entry)
            }
        } catch (e: Exception) {
            return
        }

        flush()
    }

    @Synchronized
    @Throws(InterruptedException::class)
    fun drain(consumer: EntryConsumer) {
        // Entries are popped from the head, so the oldest go first. With an empty deque the
        // consumer still receives an empty list.
        val bulkSize = pending.size.coerceAtMost(MAX_BULK_SIZE)
        val entries = ArrayList<EventEntry>(bulkSize)
        val failedEntries = ArrayList<EventEntry>(bulkSize)

        for (n in 1..bulkSize) {
            try {
                entries.add(pending.pop())
            } catch (e: Exception) {
                return
            }
        }

        try {
            consumer.accept(entries)

            // successful
            val removalIdList = ArrayList<Long>(entries.size)
            entries.forEach {
                // Entries never written to the store have no row to delete and simply leave
                // memory.
                if (it.id > -1) {
                    removalIdList.add(it.id)
                }
            }

            if (removalIdList.isNotEmpty()) {
                store.deleteByIds(removalIdList)
            }
        } catch (e: Exception) {
            // failed
            entries.forEach {
                it.retry = true
            }

            failedEntries.addAll(entries)

            // The cause is rethrown as an InterruptedException that carries only its message.
            throw InterruptedException(e.message)
        } finally {
            // put failed entries back at the head, keeping their order
            for (index in failedEntries.size - 1 downTo 0) {
                // Discarded entries are not put back. After a successful accept the list is empty,
                // so nothing returns to the deque.
                if (!failedEntries[index].discarded) {
                    pending.offerFirst(failedEntries[index])
                }
            }
        }
    }

    @Synchronized
    fun trimExcess() {
        // Pops enough head entries to leave the deque 100 below the cap and deletes their stored
        // rows; for example, 2048 entries lose 100.
        val removalIdList = ArrayList<Long>(pending.size - MAX_IN_MEMORY_SIZE + 100)

        for (index in 0 until pending.size - MAX_IN_MEMORY_SIZE + 100) {
            val entry = pending.pop()
            if (entry.id > -1) {
                removalIdList.add(entry.id)
            }
        }

        if (removalIdList.size > 0) {
            store.deleteByIds(removalIdList)
        }
    }

    /**
     * Reads the size without taking the queue's lock.
     */
    fun size(): Int {
        return pending.size
    }

    fun isEmpty(): Boolean {
        return pending.size == 0
    }

    fun interface EntryConsumer {
        fun accept(entries: ArrayList<EventEntry>)
    }

    companion object {
        const val MAX_IN_MEMORY_SIZE = 2048

        private const val MAX_STORE_SIZE = MAX_IN_MEMORY_SIZE * 4
        const val MAX_BULK_SIZE = 50
    }
}
