/*
 * Keeps events in one SQLite table, each row holding a timestamp and the event text as Base64 of
 * its UTF-8 bytes. When the database helper cannot be built, the store is disabled and each
 * database operation returns an empty or neutral result. Database errors are logged in debug mode
 * and swallowed. maxEntries bounds how many rows a read returns and, together with trimCount, how
 * EventQueue trims the table.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.text.TextUtils
import android.util.Base64
import android.util.Log

class EventStore internal constructor(context: Context) {
    val tableName: String = "NTRACKER_EVENTS"
    val dbHelper: EventDatabaseHelper?

    var maxEntries = DEFAULT_MAX_ENTRIES
    var trimCount = DEFAULT_TRIM_COUNT

    /**
     * tableName is declared above this block, so it is already set when the helper, which reads it
     * in its callbacks, receives this.
     */
    init {
        require(!TextUtils.isEmpty(tableName)) { "tableName" }

        this.dbHelper = try {
            EventDatabaseHelper(context, DB_NAME, this)
        } catch (ignored: Exception) {
            null
        }
    }

    fun resetMaxEntries() {
        maxEntries = DEFAULT_MAX_ENTRIES
    }

    fun resetTrimCount() {
        trimCount = DEFAULT_TRIM_COUNT
    }

    fun count(): Int {
        // Returns 0 both when the store is disabled and when the query fails.
        if (isDisabled()) return 0

        var count = 0L

        try {
            val db = dbHelper!!.readableDatabase
            count = DatabaseUtils.queryNumEntries(db, tableName)
        } catch (e: Exception) {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "exception : ${e.message}")
            }
        }

        return count.toInt()
    }

    // --------------------------------------------------
    // region read

    fun readEntries(): ArrayList<EventEntry> {
        val entries = ArrayList<EventEntry>()
        val invalidIdList = ArrayList<Long>()

        if (isDisabled()) {
            return entries
        }

        var c: Cursor? = null

        try {
            // At most maxEntries rows are read, 2048 by default.
            val sql = "SELECT * FROM $tableName LIMIT $maxEntries"
            c = dbHelper!!.readableDatabase.rawQuery(sql, null)

            // A row that throws, for example on bad Base64, stops the loop but keeps the entries
            // read before it.
            if (c!!.moveToFirst()) {
                do {
                    val id = c.getLong(0)
                    val timestamp = c.getLong(1)
                    val data = c.getString(2)

                    // stored data is Base64 encoded UTF-8 text
                    val decoded = Base64.decode(data, Base64.NO_WRAP)
                    val item = EventEntry.EventEntryFactory.create(timestamp, String(decoded, Charsets.UTF_8), id, true)
                    if (item != null) {
                        entries.add(item)
                    } else {
                        // Rows the factory rejects are collected and deleted in the finally block,
                        // after the cursor is closed.
                        invalidIdList.add(id)
                    }
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "exception : ${e.message}")
            }
        } finally {
            c?.close()

            if (invalidIdList.isNotEmpty()) {
                deleteByIds(invalidIdList)
            }
        }

        if (NTrackerLog.debugEnabled) {
            Log.d("NTracker.d", "getEntries ($tableName) : ${entries.size}")
        }

        return entries
    }

    // --------------------------------------------------
    // region delete

    fun deleteByIds(idList: ArrayList<Long>) {
        if (isDisabled()) {
            return
        }

        try {
            // The ids are joined into the where clause, so [3, 7] gives ID IN (3, 7). The callers
            // in this package pass only non-empty lists.
            val joinedIds = TextUtils.join(", ", idList)

            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "deleteEntries ($tableName) : ${idList.size}")
            }

            dbHelper!!.writableDatabase.delete(tableName, "ID IN ($joinedIds)", null)
        } catch (e: Exception) {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "exception : ${e.message}")
            }
        }
    }

    // --------------------------------------------------
    // region insert

    @Synchronized
    fun insert(entry: EventEntry): Long {
        if (isDisabled()) {
            return -1
        }

        val rowId: Long

        try {
            val db = dbHelper!!.writableDatabase
            val values = ContentValues()
            values.put("TIMESTAMP", entry.timestamp)
            // The text is encoded the same way readEntries decodes it.
            values.put("JSONDATA", Base64.encodeToString(entry.data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))

            // db.insert returns -1 on failure, the same value returned when the store is disabled
            // or an exception occurs, which EventQueue.flush treats as not yet stored.
            rowId = db.insert(tableName, null, values)
        } catch (e: Exception) {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "exception : ${e.message}")
            }

            return -1
        }

        return rowId
    }

    // --------------------------------------------------
    // region common

    fun isDisabled(): Boolean {
        return dbHelper == null
    }

    companion object {
        private const val DB_NAME = "ntracker_ext_log_v1.db"
        const val DEFAULT_ID = 0

        private const val DEFAULT_MAX_ENTRIES = 1024 * 2
        private const val DEFAULT_TRIM_COUNT = 100
    }
}
