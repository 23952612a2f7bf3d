/*
 * Stores each received broadcast in shared Compose state, so anything observing that state sees
 * the newest intent.
 */
package com.dorlelix.batterycheck.prototype

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

class BatteryIntentReceiver(
    private val batteryIntentState: MutableState<Intent?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Overwrites instead of accumulating, so only the latest intent is kept.
        batteryIntentState.value = intent
    }
}
