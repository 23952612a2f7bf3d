/*
 * Checks the session codec, backup reading, summaries and chart scaling on sessions built with the
 * shared sample and session helpers. Decoding is tested against one valid encoded backup: each
 * refused case edits a fresh JSON copy in a single way, so each refusal points at one rule. Limits
 * on session count, samples per session and file size are probed at their edges. Summaries and
 * charts get samples with null or NaN values to show that those are skipped.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * One closed session with two samples 10 s apart in segment 0, encoded once and reused as the
     * base for every edit.
     */
    private val valid = SessionCodec.encode(SessionBackup("Dark", CurrentUnit.MICROAMPS, listOf(session("a-1", 1_700_000_000_000, sample(0), sample(10_000)))))

    /** The valid backup with one change made to its JSON. */
    private fun edited(change: JSONObject.() -> Unit) = JSONObject(valid).apply(change).toString()
    private fun JSONObject.firstSession() = getJSONArray("sessions").getJSONObject(0)
    private fun JSONObject.firstSample() = firstSession().getJSONArray("samples").getJSONObject(0)
    /**
     * Any exception counts as a refusal, so these cases do not pin the error type.
     */
    private fun refused(payload: String) = assertThrows(Exception::class.java) { SessionCodec.decode(payload) }

    @Test
    fun csvQuotesTextGuardsFormulasAndLeavesMissingValuesEmpty() {
        // The sample has no percent and no current, and its status starts with a space before a
        // formula sign and holds quotes.
        val csv = SessionCodec.csv(session("a", 1, sample(5, percent = null, current = null, status = " =SUM(A1)\"x\"")))
        val row = csv.split("\r\n")[1]
        assertTrue(csv.startsWith("time_epoch_ms,elapsed_realtime_ms,segment,level_percent,current_mA,"))
        // Time is 1_700_000_000_000 + 5. Percent, current and the raw current the helper derives
        // from current are empty cells, doubles carry six decimals, and text is quoted with inner
        // quotes doubled. The status also gets an apostrophe even though its first character is a
        // space.
        assertEquals("1700000000005,5,0,,,3.930000,31.200000,,\"' =SUM(A1)\"\"x\"\"\",\"USB\",,3930,\"MICROAMPS\"", row)
    }

    @Test
    fun decodeAcceptsItsOwnBackupAndRefusesEveryBrokenRule() {
        assertEquals("a-1", SessionCodec.decode(valid).sessions.single().id)
        refused(edited { put("format", "other") })
        refused(edited { put("schema", 2) })
        // Content after the JSON object is refused, not ignored.
        refused("$valid {}")
        refused(edited { put("theme", "Blue") })
        refused(edited { getJSONArray("sessions").put(JSONObject(firstSession().toString())) })
        refused(edited { firstSession().put("id", "a/1") })
        // A backup session must be closed, and ended 1 lies before its start.
        refused(edited { firstSession().put("ended", JSONObject.NULL) })
        refused(edited { firstSession().put("ended", 1) })
        refused(edited { firstSample().put("percent", 100.5) })
        // Segment 1 on the first sample puts it ahead of the second sample's segment 0.
        refused(edited { firstSample().put("segment", 1) })
        // Elapsed 20_000 on the first sample is later than the second's 10_000.
        refused(edited { firstSample().put("elapsed", 20_000) })
        refused(edited { firstSample().remove("voltage") })
        refused(edited { firstSample().put("rawCurrent", 1.5) })
    }

    @Test
    fun decodeEnforcesSessionAndHistoryLimitsAndEncodeRefusesAnOpenSession() {
        // Sessions s1 to sN, each holding the given number of samples at elapsed 0, 1, 2 and so
        // on.
        fun backup(sessions: Int, samples: Int) = SessionCodec.encode(
            SessionBackup("System", CurrentUnit.MICROAMPS, (1..sessions).map { i -> session("s$i", 1_000L + i, *Array(samples) { sample(it.toLong()) }) }),
        )
        // 30 sessions decode and 31 do not, one sample past the per-session limit is refused, and
        // three sessions of 3_400 samples (10_200 in all) are refused too.
        assertEquals(30, SessionCodec.decode(backup(30, 0)).sessions.size)
        refused(backup(31, 0))
        refused(backup(1, MAX_SESSION_SAMPLES + 1))
        refused(backup(3, 3_400))
        assertThrows(IllegalArgumentException::class.java) {
            SessionCodec.encode(SessionBackup("System", CurrentUnit.MICROAMPS, listOf(session("open", 1).copy(ended = null))))
        }
    }

    @Test
    fun readBackupStopsPast12MiB() {
        // readBackup takes an activity, here a created MainActivity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val file = File.createTempFile("backup", ".json").apply { deleteOnExit() }
        file.writeText(valid)
        assertEquals(SessionCodec.decode(valid), readBackup(activity, Uri.fromFile(file)))
        // A file one byte over MAX_BACKUP_BYTES, all spaces, is refused by size with that message
        // instead of failing as JSON.
        file.writeBytes(ByteArray(MAX_BACKUP_BYTES + 1) { ' '.code.toByte() })
        assertEquals("Backup too large", assertThrows(IllegalStateException::class.java) { readBackup(activity, Uri.fromFile(file)) }.message)
    }

    @Test
    fun summaryCountsGapsAndDurationsAndSkipsMissingValues() {
        val samples = listOf(sample(0, current = -400.0), sample(10_000, current = null), sample(40_000, current = Double.NaN), sample(50_000, segment = 1, current = -200.0))
        val summary = SessionSummary.from(session("s", 1_700_000_000_000, *samples.toTypedArray()))
        // Two gaps: 10_000 to 40_000 is 30 s apart, and 40_000 to 50_000 changes segment.
        assertEquals(2, summary.gapCount)
        // Duration is the session's 60_000 ms from start to end, while the sample span is 50_000 −
        // 0.
        assertEquals(60_000L, summary.durationMillis)
        assertEquals(50_000L, summary.sampleSpanMillis)
        // The null and NaN currents are skipped, leaving count 2 over -400 and -200 with mean
        // -300.
        assertEquals(MetricStatistics(2, -400.0, -200.0, -300.0), summary.current)
        val open = SessionSummary.from(session("o", 1_700_000_000_000).copy(ended = null))
        // An open session with no samples has no duration, span or current statistics.
        assertNull(open.durationMillis ?: open.sampleSpanMillis ?: open.current)
        // With one sample whose time is 5_000 ms after the start, an open session's duration
        // reaches that sample.
        assertEquals(5_000L, SessionSummary.from(session("p", 1_700_000_000_000, sample(5_000)).copy(ended = null)).durationMillis)
    }

    @Test
    fun chartRangeIncludesZeroForCurrentAndPadsAndConnectsOnlyNeighbours() {
        val chart = SessionChart.from(listOf(sample(0, current = -400.0), sample(10_000, current = -200.0)), SessionMetric.CURRENT)
        // The range stretches to include zero and pads 0.05 on each side, giving -0.45 to 0.05.
        assertEquals(-0.45, chart.range!!.minimum, 1e-9)
        assertEquals(0.05, chart.range!!.maximum, 1e-9)
        val voltage = SessionChart.from(listOf(sample(0), sample(10_000)), SessionMetric.VOLTAGE).range!!
        // Two equal voltages of 3.93 still get a range, padded down to 3.88.
        assertEquals(3.88, voltage.minimum, 1e-9)
        // A single sample sits at the horizontal middle.
        assertEquals(0.5, SessionChart.from(listOf(sample(0)), SessionMetric.POWER).xFraction(0), 0.0)
        assertNull(SessionChart.from(listOf(sample(0, current = null)), SessionMetric.CURRENT).range)
        // Builds chart points that differ only in elapsed time, value and segment.
        fun point(elapsed: Long, value: Double? = 1.0, segment: Int = 0) = ChartObservation(elapsed, 0, value, segment, false)
        // Neighbours 25_000 ms apart are joined and 25_001 ms are not; a segment change, a missing
        // value or a step backwards in time also breaks the line.
        assertTrue(SessionChart.connects(point(0), point(25_000)))
        assertFalse(SessionChart.connects(point(0), point(25_001)))
        assertFalse(SessionChart.connects(point(0), point(1_000, segment = 1)))
        assertFalse(SessionChart.connects(point(0, null), point(1_000)))
        assertFalse(SessionChart.connects(point(1_000), point(0)))
    }
}
