@file:JvmName("RecordingCadenceKt")

package com.dorlelix.batterycheck.prototype

/**
 * At a 10 s cadence, one missed save (20 s) keeps the segment, and two missed saves (30 s) start a
 * new one.
 */
const val RECORDING_GAP_MS = 25_000L
const val RECORDING_INTERVAL_MS = 10_000L
