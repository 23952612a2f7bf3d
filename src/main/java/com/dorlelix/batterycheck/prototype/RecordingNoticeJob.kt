/*
 * Copies a non-null recording message into the shared notice; a null message leaves the notice
 * unchanged.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun recordingNoticeJob(
    recording: State<RecordingState>,
    notice: MutableState<String?>
) {
    recording.value.message?.let { notice.value = it }
}
