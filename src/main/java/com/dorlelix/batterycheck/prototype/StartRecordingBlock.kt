package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.MutableState

/**
 * Reads the selected unit once, at start, and returns the recorder's result.
 */
internal suspend fun startRecordingBlock(
    activity: MainActivity,
    currentUnitDelegate: MutableState<CurrentUnit>
): String = activity.recorder
    .start(currentUnitDelegate.value, RecordingMode.FOREGROUND)
