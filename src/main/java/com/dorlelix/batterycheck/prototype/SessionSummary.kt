/*
 * Reduces a recorded session to sample and gap counts, duration, sample span, first and last
 * percent, and statistics for current, power and temperature. The from factory reads the session's
 * sample list in order, and each of the three metric lists passes through statistics, which
 * returns null when no finite value remains.
 */
package com.dorlelix.batterycheck.prototype

data class SessionSummary(
    val sampleCount: Int,
    val gapCount: Int,
    val durationMillis: Long?,
    val sampleSpanMillis: Long?,
    val firstLevel: Double?,
    val lastLevel: Double?,
    val current: MetricStatistics?,
    val power: MetricStatistics?,
    val temperature: MetricStatistics?
) {
    companion object {
        fun from(session: RecordedSession): SessionSummary {
            // A gap is a segment change or more than 25 s between neighbouring samples.
            val gaps = session.samples.zipWithNext().count { (first, second) ->
                first.segment != second.segment ||
                    second.elapsed - first.elapsed > RECORDING_GAP_MS
            }
            // The session's recorded end wins, otherwise the last sample's time is used. With
            // neither, the duration stays null.
            val end = session.ended ?: session.samples.lastOrNull()?.time
            return SessionSummary(
                sampleCount = session.samples.size,
                gapCount = gaps,
                durationMillis = end?.let { (it - session.started).coerceAtLeast(0L) },
                sampleSpanMillis = if (session.samples.isEmpty()) {
                    // An empty session has no span, and a single sample gives a span of 0.
                    null
                } else {
                    (session.samples.last().elapsed - session.samples.first().elapsed)
                        .coerceAtLeast(0L)
                },
                firstLevel = session.samples.firstOrNull()?.percent,
                lastLevel = session.samples.lastOrNull()?.percent,
                current = statistics(session.samples.map { it.current }),
                power = statistics(session.samples.map { it.power }),
                temperature = statistics(session.samples.map { it.temperature })
            )
        }

        fun statistics(values: List<Double?>): MetricStatistics? {
            // Nulls, NaN and infinities are dropped before counting, so [null, 1.0, NaN, 3.0]
            // gives count 2, min 1.0, max 3.0 and mean 2.0.
            val known = values.filterNotNull().filter { it.isFinite() }
            if (known.isEmpty()) return null
            return MetricStatistics(
                known.size,
                known.min(),
                known.max(),
                known.average()
            )
        }
    }
}
