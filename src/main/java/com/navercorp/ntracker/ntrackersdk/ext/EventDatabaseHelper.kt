/*
 * Creates and upgrades the single SQLite table that EventStore keeps events in, taking the table
 * name from the store it is given.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class EventDatabaseHelper(
        context: Context,
        dbName: String,
        val store: EventStore
) : SQLiteOpenHelper(context, dbName, null, SCHEMA_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        try {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "onCreate : ${store.tableName}")
            }

            // The column order ID, TIMESTAMP, JSONDATA matters, because EventStore.readEntries
            // reads the columns by index 0, 1 and 2. AUTOINCREMENT keeps ids of deleted rows from
            // being reused.
            db.execSQL(StringBuilder().apply {
                append("CREATE TABLE IF NOT EXISTS ${store.tableName}")
                append("(")
                append("ID INTEGER PRIMARY KEY AUTOINCREMENT,")
                append("TIMESTAMP LONG NOT NULL,")
                append("JSONDATA TEXT NOT NULL")
                append(")")
            }.toString())
        } catch (e: Exception) {}
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            if (NTrackerLog.debugEnabled) {
                Log.d("NTracker.d", "onUpgrade : ${store.tableName}")
            }

            // Any version change drops the table with all stored events and recreates it. Errors
            // here and in onCreate are swallowed.
            db.execSQL("DROP TABLE IF EXISTS ${store.tableName}")
            onCreate(db)
        } catch (e: Exception) {}
    }

    companion object {
        private const val SCHEMA_VERSION = 1
    }
}
