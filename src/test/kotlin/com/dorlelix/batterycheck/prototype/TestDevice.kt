/*
 * Shared helpers for the Robolectric tests. They fake the battery the app reads, launch the main
 * activity, wait for and tap Compose nodes, answer pickers the activity starts, and build sample
 * and session values with fixed defaults. The builders base every time on 1_700_000_000_000, so
 * tests can reason in elapsed milliseconds.
 */
package com.dorlelix.batterycheck.prototype

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test helpers: the device's battery, the app's own store, and answers to the file pickers. */
internal val app get() = ApplicationProvider.getApplicationContext<BateliApplication>()
internal val prefs get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

@Suppress("DEPRECATION")
internal fun battery(level: Int = 80, status: Int = BatteryManager.BATTERY_STATUS_CHARGING, currentNow: Int = -420_000) {
    // Sent as a sticky broadcast, so a later receiver for battery changes gets it at once; the
    // voltage is 3_930 mV and the temperature 312 in tenths of a degree, matching the helper's
    // 3.93 and 31.2.
    app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3_930).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD),
    )
    // Instantaneous current is a separate BatteryManager property in microamperes; the default
    // -420_000 equals the sample helper's -420.0 × 1000.
    shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentNow)
}

internal fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * Matches by substring, so a longer message containing the text also counts.
 */
internal fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitFor(timeout: Long = 10_000, condition: () -> Boolean) = waitUntil(timeout, condition)

/** Clicks the first node with this exact text, scrolled into view. */
internal fun ComposeTestRule.click(text: String) {
    // Waiting first gives composition time to show the node.
    waitForText(text)
    onAllNodesWithText(text)[0].performScrollTo().performClick()
}

internal fun ComposeTestRule.tab(name: String) =
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/** Answers the save or open picker, once the activity has started it, with a file in the test's folder. */
internal fun ComposeTestRule.answerPicker(scenario: ActivityScenario<MainActivity>, file: File) {
    var started: Intent? = null
    // Polls inside onActivity until the activity has recorded a started-for-result intent, then
    // answers that same intent with RESULT_OK and the file's URI.
    waitFor { scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult?.intent }; started != null }
    scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
}

internal fun sample(elapsed: Long, percent: Double? = 80.0, current: Double? = -420.0, segment: Int = 0, status: String = "Discharging") =
    SessionSample(1_700_000_000_000 + elapsed, elapsed, segment, percent, current, 3.93, 31.2, status, "USB", current?.times(1000)?.toInt(), 3_930)

internal fun session(id: String, started: Long, vararg samples: SessionSample, note: String = "Foreground only · Stopped by you") =
    RecordedSession(id, started, started + 60_000, CurrentUnit.MICROAMPS, note, samples.toList())
