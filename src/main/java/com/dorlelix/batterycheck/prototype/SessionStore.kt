/*
 * Keeps battery recording sessions and their samples in a local SQLite database, with one sessions
 * row per recording and many samples rows linked by session id. A session counts as open while its
 * ended column is null. start refuses while any session is open, append writes only to an open
 * session, and stop or recover fill in ended. After a restart, recover must close leftover open
 * rows before start can succeed. Public methods are synchronized on the store, so each
 * check-then-write sequence runs without interleaving, and restore swaps the whole history in one
 * transaction.
 */
package com.dorlelix.batterycheck.prototype

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class SessionStore(context: Context) : SQLiteOpenHelper(context, "bateli-history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // ended stays null until stop, recover or restore sets it, and unit holds a CurrentUnit
        // name that list parses back with valueOf.
        db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, started INTEGER NOT NULL, ended INTEGER, unit TEXT NOT NULL, note TEXT NOT NULL)")
        db.execSQL("CREATE TABLE samples (id INTEGER PRIMARY KEY, session TEXT NOT NULL, time INTEGER NOT NULL, elapsed INTEGER NOT NULL, segment INTEGER NOT NULL, percent REAL, current REAL, voltage REAL, temperature REAL, status TEXT NOT NULL, source TEXT NOT NULL, rawCurrent INTEGER, rawVoltage INTEGER)")
        // The (session, id) index serves the per-session sample lookups in append, readSamples and
        // delete.
        db.execSQL("CREATE INDEX samples_session ON samples(session, id)")
    }

    /**
     * Upgrades do nothing, so the tables exist only as onCreate builds them on a fresh database.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // Closes every open session (except the retained one) at its last sample time.
    @Synchronized fun recover(retainedSessionId: String? = null) {
        // ended becomes the latest sample time, or started when there are no samples, and MAX
        // keeps it from falling before started; for example, started 1000 with a last sample at
        // 900 gives 1000.
        val sql = "UPDATE sessions SET ended=MAX(started,COALESCE((SELECT MAX(time) FROM samples WHERE session=sessions.id),started)), note='Interrupted: recording did not survive app restart' WHERE ended IS NULL"
        // With a retained id, the extra AND clause leaves that one session open; without one,
        // every open session is closed.
        retainedSessionId?.let { writableDatabase.execSQL("$sql AND id<>?", arrayOf(it)) } ?: writableDatabase.execSQL(sql)
    }

    private fun count(table: String) = readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Synchronized fun start(unit: CurrentUnit, note: String = "Foreground only"): String {
        // Any open row blocks a new session, including one left over from a restart that recover
        // has not yet closed.
        if (readableDatabase.rawQuery("SELECT 1 FROM sessions WHERE ended IS NULL", null).use { it.moveToFirst() })
            throw IllegalStateException("An interrupted session needs recovery. Reopen Bateli before starting another.")
        // Both limits count rows across all sessions, so reaching either one refuses the start.
        if (count("sessions") >= MAX_HISTORY_SESSIONS || count("samples") >= MAX_HISTORY_SAMPLES)
            throw IllegalStateException("History is full. Export or back up, then delete a session before recording.")
        val id = UUID.randomUUID().toString()
        writableDatabase.insertOrThrow("sessions", null, ContentValues().also {
            it.put("id", id); it.put("started", System.currentTimeMillis()); it.put("unit", unit.name); it.put("note", note)
        }); return id
    }

    @Synchronized fun stop(id: String, note: String = "Stopped by you") {
        val db = writableDatabase
        // An unknown id returns without writing, and started is read so ended can never be earlier
        // than it, even if the clock moved back.
        val started = db.rawQuery("SELECT started FROM sessions WHERE id=?", arrayOf(id)).use { if (!it.moveToFirst()) return; it.getLong(0) }
        // The ended IS NULL condition turns a second stop into a no-op, which keeps the first end
        // time and note.
        db.update("sessions", ContentValues().also { it.put("ended", maxOf(System.currentTimeMillis(), started)); it.put("note", note) }, "id=? AND ended IS NULL", arrayOf(id))
    }

    private fun insert(db: SQLiteDatabase, id: String, p: SessionSample) {
        db.insertOrThrow("samples", null, ContentValues().also {
            it.put("session", id); it.put("time", p.time); it.put("elapsed", p.elapsed); it.put("segment", p.segment)
            // Null fields are stored as SQL NULL so that readSamples returns them as null again.
            if (p.percent == null) it.putNull("percent") else it.put("percent", p.percent)
            if (p.current == null) it.putNull("current") else it.put("current", p.current)
            if (p.voltage == null) it.putNull("voltage") else it.put("voltage", p.voltage)
            if (p.temperature == null) it.putNull("temperature") else it.put("temperature", p.temperature)
            it.put("status", p.status); it.put("source", p.source)
            if (p.rawCurrent == null) it.putNull("rawCurrent") else it.put("rawCurrent", p.rawCurrent)
            if (p.rawVoltage == null) it.putNull("rawVoltage") else it.put("rawVoltage", p.rawVoltage)
        })
    }

    @Synchronized fun append(id: String, sample: SessionSample): Boolean {
        val db = writableDatabase
        // Unknown or already stopped sessions get false with nothing written.
        if (!db.rawQuery("SELECT 1 FROM sessions WHERE id=? AND ended IS NULL", arrayOf(id)).use { it.moveToFirst() }) return false
        val samples = db.rawQuery("SELECT COUNT(*) FROM samples WHERE session=?", arrayOf(id)).use { it.moveToFirst(); it.getInt(0) }
        // Reaching either the per-session cap or the whole-history cap closes the session with a
        // note and returns false, so later appends stop at the open check above.
        if (samples >= MAX_SESSION_SAMPLES || count("samples") >= MAX_HISTORY_SAMPLES) { stop(id, "Stopped at local storage limit"); return false }
        insert(db, id, sample); return true
    }

    /**
     * Each session runs its own sample query, so loading cost grows with the number of sessions
     * and samples.
     */
    @Synchronized fun list(): List<RecordedSession> = buildList {
        readableDatabase.rawQuery("SELECT id,started,ended,unit,note FROM sessions ORDER BY started DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0); add(RecordedSession(id, cursor.getLong(1), if (cursor.isNull(2)) null else cursor.getLong(2), CurrentUnit.valueOf(cursor.getString(3)), cursor.getString(4), readSamples(id)))
            }
        }
    }

    private fun readSamples(id: String): List<SessionSample> = buildList {
        // Sorting by elapsed and then id keeps samples with equal elapsed in insertion order.
        readableDatabase.rawQuery("SELECT time,elapsed,segment,percent,current,voltage,temperature,status,source,rawCurrent,rawVoltage FROM samples WHERE session=? ORDER BY elapsed,id", arrayOf(id)).use { c ->
            while (c.moveToNext()) add(SessionSample(
                c.getLong(0), c.getLong(1), c.getInt(2), c.nullableDouble(3), c.nullableDouble(4), c.nullableDouble(5),
                c.nullableDouble(6), c.getString(7), c.getString(8), c.nullableInt(9), c.nullableInt(10)
            ))
        }
    }

    private fun Cursor.nullableDouble(i: Int) = if (isNull(i)) null else getDouble(i)
    private fun Cursor.nullableInt(i: Int) = if (isNull(i)) null else getInt(i)

    @Synchronized fun delete(id: String) {
        val db = writableDatabase
        // An open session cannot be deleted, and the transaction removes its samples and its row
        // together or not at all.
        if (db.rawQuery("SELECT 1 FROM sessions WHERE id=? AND ended IS NULL", arrayOf(id)).use { it.moveToFirst() })
            throw IllegalStateException("Stop recording before deleting this session")
        db.beginTransaction()
        try {
            db.delete("samples", "session=?", arrayOf(id)); db.delete("sessions", "id=?", arrayOf(id)); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized fun restore(backup: SessionBackup) {
        val db = writableDatabase
        // Any failing insert below, such as a duplicate session id, throws before
        // setTransactionSuccessful, so endTransaction rolls back and the previous history stays.
        if (db.rawQuery("SELECT 1 FROM sessions WHERE ended IS NULL", null).use { it.moveToFirst() })
            throw IllegalStateException("Stop recording before restoring")
        db.beginTransaction()
        try {
            db.delete("samples", null, null); db.delete("sessions", null, null)
            backup.sessions.forEach { session ->
                db.insertOrThrow("sessions", null, ContentValues().also {
                    // ended is copied as given, so a backup session with a null ended comes back
                    // open and then blocks start until recover closes it.
                    it.put("id", session.id); it.put("started", session.started); it.put("ended", session.ended)
                    it.put("unit", session.unit.name); it.put("note", session.note)
                })
                session.samples.forEach { insert(db, session.id, it) }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
