package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel

/** Survives activity recreation inside one process. */
class RecordingRuntime : ViewModel() {
    /**
     * Compose state, so readers recompose when it changes; starts at 0.
     */
    val segment = mutableIntStateOf(0)
}
