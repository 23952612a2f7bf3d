/*
 * Drives recording end to end through the Compose UI on a Robolectric device: each test sets a
 * battery, launches MainActivity, opens the Diags tab and presses Start, then watches the app's
 * session store. Foreground recording is paced by advancing the system clock. Background recording
 * is checked by building the service from the intent the activity sent and idling the main looper.
 * The other tests check that notifications switched off, or a full history, produce a notice and
 * no recording.
 */
package com.dorlelix.batterycheck.prototype

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every read reaches the recorder of the application running the current test.
     */
    private val store get() = app.recorder.store

    private fun startFromDiags(background: Boolean) {
        battery()
        launch()
        compose.tab("Diags")
        // Background mode is chosen by clicking the control described as Continue in background
        // before Start; it is scrolled to first since it may sit off screen.
        if (background) compose.onNodeWithContentDescription("Continue in background").performScrollTo().performClick()
        compose.click("Start")
    }

    @Test
    fun foregroundRecordingSamplesOnTheCadenceUntilStopped() {
        startFromDiags(background = false)
        // The first sample lands as soon as recording starts; each 10 s clock advance then adds
        // one, giving 3 by Stop.
        compose.waitFor { store.list().firstOrNull()?.samples?.size == 1 }
        repeat(2) { n ->
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
            compose.waitFor { store.list().first().samples.size == n + 2 }
        }
        compose.click("Stop")
        compose.waitForText("Foreground only · Stopped by you")
        val session = store.list().single()
        assertTrue(session.ended != null && session.samples.size == 3)
        assertEquals("Foreground only · Stopped by you", session.note)
    }

    @Test
    fun backgroundRecordingRunsInTheServiceUntilItsNotificationStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startFromDiags(background = true)
        // With permission granted, Start sends a service intent carrying the start action and the
        // current unit's name.
        val started = shadowOf(app).nextStartedService
        assertEquals("com.dorlelix.bateli.RECORD_START", started.action)
        assertEquals("MICROAMPS", started.getStringExtra("currentUnit"))
        // Robolectric only records started services, so the service is built from the captured
        // intent and its start command is delivered by hand.
        val controller = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        assertEquals(RecordingMode.BACKGROUND, app.recorder.state.value.mode)
        // The foreground notification is kept so its Stop action can be fired later.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        compose.waitFor { store.list().single().samples.size == 1 }
        // The service's cadence runs on the main looper's clock.
        compose.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            store.list().single().samples.size == 2
        }
        // The Stop action's pending intent is unwrapped to its saved intent and sent to the same
        // service instance, which must close the session with the notification note and stop
        // itself.
        val stop = notification.actions.single { it.title == "Stop" }.actionIntent
        controller.get().onStartCommand(shadowOf(stop).savedIntent, 0, 2)
        compose.waitFor { store.list().single().ended != null }
        assertEquals("Background · Stopped from the notification", store.list().single().note)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun backgroundStartWithNotificationsOffGivesANoticeAndNoService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Permission is granted but notifications are switched off at the manager, so the notice
        // comes from that setting alone.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        startFromDiags(background = true)
        compose.waitForText("Enable Bateli recording notifications in Android Settings")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun fullHistoryRefusesToStartWithANotice() {
        // Restores 30 closed sessions with distinct ids and start times, which fills history;
        // Start then shows the notice and no session is added.
        store.restore(SessionBackup("System", CurrentUnit.MICROAMPS, (1..30).map { session("s$it", 1_700_000_000_000 + it) }))
        startFromDiags(background = false)
        compose.waitForText("History is full. Export or back up, then delete a session before recording.")
        assertEquals(30, store.list().size)
    }
}
