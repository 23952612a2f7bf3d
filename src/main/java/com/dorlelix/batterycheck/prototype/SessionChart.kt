/*
 * Turns session samples into chart data for one metric: from maps samples to observations and
 * derives a padded value range and the elapsed span, which xFraction uses to place points
 * horizontally.
 */
package com.dorlelix.batterycheck.prototype

data class SessionChart(
    val observations: List<ChartObservation>,
    val range: ChartRange?,
    val validCount: Int,
    val spanMillis: Long
) {
    /**
     * Gives the fraction of the span since the first observation, clamped to 0..1; a zero span,
     * including no observations, gives 0.5 without calling first().
     */
    fun xFraction(elapsed: Long): Double = if (spanMillis == 0L) 0.5
    else ((elapsed - observations.first().elapsed).toDouble() / spanMillis).coerceIn(0.0, 1.0)

    companion object {
        fun from(samples: List<SessionSample>, metric: SessionMetric): SessionChart {
            val all = samples.map {
                ChartObservation(
                    it.elapsed, it.time, metric.value(it), it.segment,
                    it.status == "Charging"
                )
            }
            val values = all.mapNotNull { it.value }
            val range = if (values.isEmpty()) null else {
                var min = values.min()
                var max = values.max()
                // Current and power ranges always include zero.
                if (metric == SessionMetric.CURRENT || metric == SessionMetric.POWER) {
                    min = minOf(min, 0.0)
                    max = maxOf(max, 0.0)
                }
                // Padding is 10% of the spread with a floor; voltage 3.7..4.2 gives pad 0.05 and
                // range 3.65..4.25.
                val pad = maxOf(
                    (max - min) * 0.1,
                    if (metric == SessionMetric.CURRENT || metric == SessionMetric.VOLTAGE) 0.05 else 0.1
                )
                ChartRange(min - pad, max + pad)
            }
            // A negative span from out-of-order samples is clamped to 0.
            val span = if (all.isEmpty()) 0L else (all.last().elapsed - all.first().elapsed).coerceAtLeast(0)
            return SessionChart(all, range, values.size, span)
        }

        // Two points are joined only if both have values, share a segment and are at most 25 s apart.
        fun connects(before: ChartObservation, after: ChartObservation): Boolean =
            before.value != null && after.value != null && before.segment == after.segment &&
            after.elapsed >= before.elapsed && after.elapsed - before.elapsed <= RECORDING_GAP_MS
    }
}
