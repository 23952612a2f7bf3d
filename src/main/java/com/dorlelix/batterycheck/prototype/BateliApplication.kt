/*
 * Holds one lazily built recording coordinator over a session store, plus an IO scope where one
 * failed job doesn't cancel the others.
 */
package com.dorlelix.batterycheck.prototype

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BateliApplication : Application() {
    internal val recorder by lazy { RecordingCoordinator(SessionStore(this)) }
    val cleanupScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
