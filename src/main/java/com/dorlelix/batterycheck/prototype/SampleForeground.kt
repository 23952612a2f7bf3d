/*
 * Hands a reading to the recorder, tagged as a foreground sample.
 */
package com.dorlelix.batterycheck.prototype

internal fun sampleForeground(
    activity: MainActivity,
    next: Reading,
): Boolean = activity.recorder.sample(next, RecordingMode.FOREGROUND)
