package com.dorlelix.batterycheck.prototype

/**
 * At a 10 s cadence, one missed save (20 s) keeps the segment, and two missed saves (30 s) start a
 * new one.
 */
const val RECORDING_GAP_MS = 25_000L
const val RECORDING_INTERVAL_MS = 10_000L

class RecordingCadence {
    private var last: Long? = null
    private var segment = 0
    private var pendingGap = false

    /**
     * Has no effect before the first save, so the first segment is always 0.
     */
    fun markGap() {
        if (last != null) pendingGap = true
    }

    fun due(elapsed: Long): Boolean =
        last == null || pendingGap || elapsed - last!! >= RECORDING_INTERVAL_MS

    // A new segment starts after a marked gap or when too much time passed since the last save.
    fun segmentFor(elapsed: Long): Int {
        if (last != null && (pendingGap || elapsed - last!! > RECORDING_GAP_MS)) {
            segment += 1
            pendingGap = false
        }
        return segment
    }

    /**
     * Call this after segmentFor, which reads last and clears pendingGap.
     */
    fun saved(elapsed: Long) {
        last = elapsed
    }
}
