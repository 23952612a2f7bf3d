/*
 * Stops the activity's recorder, passing it the text "Stopped by you".
 */
package com.dorlelix.batterycheck.prototype

internal suspend fun stopRecordingBlock(activity: MainActivity) {
    activity.recorder.stop("Stopped by you")
}
