package com.dorlelix.batterycheck.prototype

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private val store get() = app.recorder.store
    private val newer = session(
        "newer", 1_700_000_600_000,
        *(0..5).map { sample(it * 10_000L, 80.0 - it, status = if (it == 5) "Charging" else "Discharging") }.toTypedArray(),
        note = "Newer session",
    )

    private fun seed() = store.restore(SessionBackup("System", CurrentUnit.MICROAMPS, listOf(session("older", 1_700_000_000_000, sample(0), note = "Older session"), newer)))

    private fun openDiags() = launch().also { battery(); compose.tab("Diags"); compose.waitForText("Newer session") }

    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun sessionListIsNewestFirstAndOpensASession() {
        seed()
        openDiags()
        val notes = compose.onAllNodes(hasText("Newer session") or hasText("Older session")).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("Newer session", "Older session"), notes)
        compose.click("Open session")
        compose.onNodeWithText("6 samples · 0 observation gaps").assertExists()
        compose.onNodeWithText("Recorded session").assertExists()
        compose.onNodeWithText("Current · A").assertExists()
        compose.click("Power")
        compose.onNodeWithText("Power · W").assertExists()
        compose.onNodeWithText("Level 75 % · Charging").assertExists()
        compose.onNodeWithText("Level 76 % · Discharging").assertExists()
        compose.onNodeWithText("Level 80 % · Discharging").assertDoesNotExist()
        compose.click("←  All sessions")
        compose.onNodeWithText("Older session").assertExists()
    }

    @Test
    fun exportCsvWritesTheSessionThroughTheSavePicker() {
        seed()
        val scenario = openDiags()
        compose.click("Open session")
        compose.click("Export CSV")
        val file = folder.newFile("session.csv")
        compose.answerPicker(scenario, file)
        compose.waitForText("CSV saved.")
        val csv = file.readText()
        assertEquals(SessionCodec.csv(store.list().first { it.id == "newer" }), csv)
        assertEquals(7, csv.trimEnd().lines().size)
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheSession() {
        seed()
        openDiags()
        compose.click("Open session")
        compose.click("Delete")
        dialogButton("Cancel")
        assertEquals(2, store.list().size)
        compose.click("Delete")
        dialogButton("Delete")
        compose.waitForText("Session deleted.")
        assertEquals(listOf("older"), store.list().map { it.id })
        compose.onNodeWithText("Newer session").assertDoesNotExist()
    }

    @Test
    fun backUpWritesSessionsThemeAndUnit() {
        seed()
        prefs.edit().putString("theme", "Light").putString("currentUnit", "MILLIAMPS").commit()
        val scenario = launch()
        compose.tab("Setup")
        compose.click("Back up")
        val file = folder.newFile("backup.json")
        compose.answerPicker(scenario, file)
        compose.waitForText("Backup saved.")
        assertEquals(SessionBackup("Light", CurrentUnit.MILLIAMPS, store.list()), SessionCodec.decode(file.readText()))
    }

    @Test
    fun restoreAsksThenReplacesHistoryAndPreferencesAndABadFileChangesNothing() {
        seed()
        val bad = folder.newFile("bad.json").apply { writeText("{\"format\":\"bateli-local-backup\"") }
        val good = folder.newFile("good.json").apply {
            writeText(SessionCodec.encode(SessionBackup("Dark", CurrentUnit.MILLIAMPS, listOf(session("restored", 1_700_000_900_000, sample(0), sample(10_000))))))
        }
        val scenario = launch()
        compose.tab("Setup")
        compose.click("Restore")
        compose.answerPicker(scenario, bad)
        compose.waitForText("Backup could not be read or validated. Existing history has not been changed.")
        assertEquals(listOf("newer", "older"), store.list().map { it.id })
        compose.click("Restore")
        compose.answerPicker(scenario, good)
        compose.waitForText("This backup holds 1 sessions with 2 samples")
        dialogButton("Restore")
        compose.waitForText("Backup restored.")
        assertEquals(listOf("restored"), store.list().map { it.id })
        assertEquals("Dark", prefs.getString("theme", null))
        assertEquals("MILLIAMPS", prefs.getString("currentUnit", null))
    }
}
