/*
 * Exercises the recording rules below the UI: the cadence that decides when a reading is due and
 * which segment it joins, the coordinator that lets only one mode own a session, and the store
 * that caps samples, recovers open sessions and restores backups. The store and recorder fields
 * share one SessionStore. That lets a test check the coordinator's effects by reading the store
 * directly, and upset it by closing sessions or dropping tables behind its back.
 */
package com.dorlelix.batterycheck.prototype

import android.database.sqlite.SQLiteException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    /**
     * The recorder writes into this same store, so assertions can read its sessions without going
     * through the recorder.
     */
    private val store = SessionStore(app)
    private val recorder = RecordingCoordinator(store)
    /**
     * Fed to every sample call; only whether a sample is accepted is asserted, never these values.
     */
    private val reading = Reading(percent = 80.0, current = -420.0, voltage = 3.93, status = "Discharging", source = "USB")

    @Test
    fun cadenceIsDueEveryIntervalAndStartsASegmentAfterAGapOrSilence() {
        val cadence = RecordingCadence()
        // Marking a gap before the first save makes the first reading open segment 0.
        cadence.markGap()
        assertEquals(0, cadence.segmentFor(0))
        cadence.saved(0)
        // Due is measured from the last save, so 9_999 ms after saving at 0 is not due and 10_000
        // ms is.
        assertFalse(cadence.due(9_999))
        assertTrue(cadence.due(10_000))
        // A 25_000 ms spacing since the last save still stays in segment 0.
        assertEquals(0, cadence.segmentFor(25_000))
        cadence.saved(25_000)
        // 50_001 − 25_000 = 25_001 ms is one past that spacing and opens segment 1.
        assertEquals(1, cadence.segmentFor(50_001))
        cadence.saved(50_001)
        // After markGap the next reading is due only 1 ms after the last save and starts segment 2
        // whatever the spacing.
        cadence.markGap()
        assertTrue(cadence.due(50_002))
        assertEquals(2, cadence.segmentFor(50_002))
    }

    @Test
    fun coordinatorKeepsEachModeToItsOwnSessionAndRefusesBackgroundWhileBusy() {
        recorder.start(CurrentUnit.MICROAMPS, RecordingMode.FOREGROUND)
        // While a foreground session runs, a background request and a background sample are both
        // refused.
        assertFalse(recorder.requestBackground())
        assertFalse(recorder.sample(reading, RecordingMode.BACKGROUND, elapsed = 0))
        assertTrue(recorder.sample(reading, RecordingMode.FOREGROUND, elapsed = 0))
        // The first foreground sample at elapsed 0 is saved; one at 5_000 falls inside the 10 s
        // interval and is not.
        assertFalse(recorder.sample(reading, RecordingMode.FOREGROUND, elapsed = 5_000))
        // A stop tagged with the other mode is ignored, so the session stays open.
        recorder.stop("Stopped by the service", RecordingMode.BACKGROUND)
        assertTrue(store.list().single().ended == null)
        recorder.stop("Stopped by you")
        assertEquals("Foreground only · Stopped by you", store.list().single().note)
        // Once idle, requestBackground succeeds; after that a foreground start throws and a second
        // request is refused, and failStart reports its reason in the state message.
        assertTrue(recorder.requestBackground())
        assertThrows(IllegalStateException::class.java) { recorder.start(CurrentUnit.MICROAMPS, RecordingMode.FOREGROUND) }
        assertFalse(recorder.requestBackground())
        recorder.failStart("Refused")
        assertEquals("Refused", recorder.state.value.message)
    }

    @Test
    fun aRefusedAppendEndsTheSessionAndAStorageErrorStopsIt() {
        val id = recorder.start(CurrentUnit.MICROAMPS, RecordingMode.BACKGROUND)
        // Closing the session in the store behind the recorder makes its next append refused.
        store.stop(id, "Closed elsewhere")
        assertFalse(recorder.sample(reading, RecordingMode.BACKGROUND, elapsed = 0))
        // A refused append clears the session id and leaves the recorder stopping with the
        // limit-or-ended message.
        assertNull(recorder.state.value.id)
        assertTrue(recorder.state.value.stopping)
        assertEquals("Recording stopped at a local storage limit or because the session ended.", recorder.state.value.message)
        // The stopping state is ended through serviceClosed before the second start.
        recorder.serviceClosed()
        recorder.start(CurrentUnit.MICROAMPS, RecordingMode.FOREGROUND)
        // Dropping the samples table turns the next append into a database error rather than a
        // refusal, which gives a different message and closes the session with a storage-error
        // note.
        store.writableDatabase.execSQL("DROP TABLE samples")
        assertFalse(recorder.sample(reading, RecordingMode.FOREGROUND, elapsed = 0))
        assertNull(recorder.state.value.id)
        assertEquals("Recording stopped after a storage error. Previously saved samples remain in history.", recorder.state.value.message)
        // Reads the notes of every closed session straight from the sessions table and checks that
        // the second session's note is among them.
        val notes = store.readableDatabase.rawQuery("SELECT note FROM sessions WHERE ended IS NOT NULL", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        assertTrue("Foreground only · Stopped after storage error" in notes)
    }

    @Test
    fun storeStopsASessionAtItsSampleLimitAndRecoversOpenSessions() {
        val id = store.start(CurrentUnit.MICROAMPS)
        // A recursive CTE inserts exactly MAX_SESSION_SAMPLES rows, elapsed 1 to the limit, for
        // this session without going through append.
        store.writableDatabase.execSQL(
            "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<?) INSERT INTO samples(session,time,elapsed,segment,status,source) SELECT ?,i,i,0,'Discharging','USB' FROM n",
            arrayOf<Any>(MAX_SESSION_SAMPLES, id),
        )
        // One append past the limit is refused and closes the session with the limit note.
        assertFalse(store.append(id, sample(4_000_000)))
        assertEquals("Stopped at local storage limit", store.list().single().note)
        val open = store.start(CurrentUnit.MICROAMPS)
        // Only one session may be open: a second start throws, and the open one cannot be deleted.
        assertThrows(IllegalStateException::class.java) { store.start(CurrentUnit.MICROAMPS) }
        assertThrows(IllegalStateException::class.java) { store.delete(open) }
        // recover leaves the retained id open; called without it, recover closes that session with
        // the interrupted note.
        store.recover(retainedSessionId = open)
        assertNull(store.list().first { it.id == open }.ended)
        store.recover()
        assertEquals("Interrupted: recording did not survive app restart", store.list().first { it.id == open }.note)
    }

    @Test
    fun restoreKeepsTheOldHistoryWhenAnInsertFails() {
        store.restore(SessionBackup("System", CurrentUnit.MICROAMPS, listOf(session("kept", 1, sample(0)))))
        // Two sessions sharing one id make the second insert fail; the restore must throw and
        // leave the earlier session and its one sample in place.
        val duplicate = listOf(session("twice", 2), session("twice", 3))
        assertThrows(SQLiteException::class.java) { store.restore(SessionBackup("System", CurrentUnit.MICROAMPS, duplicate)) }
        assertEquals(listOf("kept"), store.list().map { it.id })
        assertEquals(1, store.list().single().samples.size)
    }
}
