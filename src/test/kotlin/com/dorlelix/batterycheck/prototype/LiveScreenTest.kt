package com.dorlelix.batterycheck.prototype

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun livePageShowsTheBatteryAsFormatted() {
        battery()
        launch()
        compose.waitForText("80%")
        listOf("Charging", "Plugged · USB", "-0.4 A", "-1.7 W", "3.9 V", "31.2 °C").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Since opening").assertExists()
    }

    @Test
    fun metricExplanationOpensAndCloses() {
        battery()
        launch()
        compose.onNodeWithContentDescription("Explain device current").performScrollTo().performClick()
        compose.onNodeWithText("Device current").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Device current").assertDoesNotExist()
    }

    @Test
    fun tabsHelpAboutAndBack() {
        battery()
        val scenario = launch()
        compose.tab("Diags")
        compose.onNodeWithText("Device diagnostics").assertExists()
        compose.tab("Setup")
        compose.click("?  Help")
        compose.onNodeWithText("Validate this device").assertExists()
        compose.onNodeWithText("←  Setup").performClick()
        compose.click("ⓘ  About")
        compose.onNodeWithText("About Bateli").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Current interpretation").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Battery overview").assertExists()
    }

    @Test
    fun themeChoiceIsStoredAndUsedOnTheNextLaunch() {
        battery()
        var scenario = launch()
        fun lightBars(): Boolean {
            var light = false
            scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            return light
        }
        compose.waitForIdle()
        assertTrue(lightBars())
        compose.tab("Setup")
        compose.click("Dark")
        assertEquals("Dark", prefs.getString("theme", null))
        scenario.close()
        scenario = launch()
        compose.waitForIdle()
        assertFalse(lightBars())
        compose.tab("Setup")
        compose.onNode(hasText("Dark")).assertIsSelected()
    }

    @Test
    fun deviceMilliampsChangesTheCurrentShownAndIsStored() {
        battery()
        launch()
        compose.waitForText("-0.4 A")
        compose.tab("Setup")
        compose.click("Device mA")
        assertEquals("MILLIAMPS", prefs.getString("currentUnit", null))
        compose.tab("Live")
        compose.waitForText("-420.0 A")
        compose.onNodeWithText("-1650.6 W").assertExists()
    }

    @Test
    fun diagnosticLogKeepsTheNewest200LinesAcrossLaunchesAndShares() {
        val file = File(app.filesDir, "diagnostic-log.txt")
        file.writeText((1..250).joinToString("\n") { "old $it" })
        battery(level = 80)
        var scenario = launch()
        compose.waitFor { file.readLines().any { "level=80.0%" in it } }
        val first = file.readLines()
        assertEquals(200, first.size)
        assertTrue("old 250" in first && "old 1" !in first)
        scenario.close()
        battery(level = 79)
        scenario = launch()
        compose.waitFor { file.readLines().any { "level=79.0%" in it } }
        assertTrue(file.readLines().any { "level=80.0%" in it })
        compose.tab("Diags")
        compose.click("Share")
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.startsWith("Bateli v0.1.0-native.14\n"))
            assertTrue("level=80.0%" in text && "level=79.0%" in text)
        }
    }

    @Test
    fun openSessionLeftByADeadProcessIsClosedOnLaunch() {
        val id = app.recorder.store.start(CurrentUnit.MICROAMPS)
        val last = System.currentTimeMillis() + 60_000
        app.recorder.store.append(id, sample(5_000).copy(time = last))
        battery()
        launch()
        compose.tab("Diags")
        compose.waitForText("Interrupted: recording did not survive app restart")
        assertEquals(last, app.recorder.store.list().single().ended)
    }
}
