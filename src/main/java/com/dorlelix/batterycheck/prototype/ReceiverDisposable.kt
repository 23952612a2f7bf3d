/*
 * Ends a Compose disposable effect by unregistering the broadcast receiver from the activity, but
 * only when registration succeeded.
 */
package com.dorlelix.batterycheck.prototype

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val registered: Boolean,
    private val activity: MainActivity,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering a receiver that was never registered makes Android throw
        // IllegalArgumentException.
        if (registered) {
            activity.unregisterReceiver(receiver)
        }
    }
}
