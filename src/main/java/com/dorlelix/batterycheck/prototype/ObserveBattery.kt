/*
 * Runs the foreground sampling loop once history has loaded. Every two seconds it reads a battery
 * sample, appends it to the trend and the log, rewrites the log file, and passes the sample to the
 * recorder. It returns immediately when not in the foreground or before loading finishes, and
 * otherwise loops until its coroutine is cancelled.
 */
package com.dorlelix.batterycheck.prototype

import android.content.Intent
import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun observeBattery(
    foreground: Boolean,
    activity: MainActivity,
    loadedState: MutableState<Boolean>,
    segment: MutableIntState,
    log: MutableState<List<String>>,
    batteryIntent: MutableState<Intent?>,
    currentUnit: MutableState<CurrentUnit>,
    reading: MutableState<Reading>,
    trend: MutableState<List<TrendPoint>>,
    logFile: File,
) {
    if (!foreground || !loadedState.value) return
    // Each foreground period starts a new trend segment, so gaps are not drawn as continuous.
    segment.intValue = segment.intValue + 1
    log.value =
        (log.value + "RESUMED: foreground observation started; earlier gap has no continuous samples.").takeLast(200)
    while (true) {
        val next = activity.batteryReader.read(batteryIntent.value, currentUnit.value)
        reading.value = next
        // Keeps at most 1800 points, about one hour at one sample per two seconds; the charging
        // flag is taken from the status text.
        trend.value =
            (trend.value + TrendPoint(SystemClock.elapsedRealtime(), next.percent, segment.intValue, next.status == "Charging")).takeLast(1800)
        log.value = (log.value + next.logLine()).takeLast(200)
        // The log is joined before switching to IO, so the write uses this snapshot.
        val contents = log.value.joinToString("\n")
        withContext(Dispatchers.IO) {
            writeLogFile(logFile, contents)
        }
        withContext(Dispatchers.IO) {
            sampleForeground(activity, next)
        }
        // Cancellation takes effect at this delay or at the IO switches.
        delay(2_000)
    }
}
