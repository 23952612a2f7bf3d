/*
 * Renders the app's root UI: confirmation dialogs for restoring a backup and deleting a session,
 * then a full-window Surface whose content BatteryAppPage builds as a lambda that calls
 * AppNavigation. Each piece of state is a MutableState or State owned by the caller and passed
 * down, so the assignments in AppNavigation to page, selectedSessionId and notice are written
 * straight into the caller's state and trigger recomposition. A dialog opens when its pending
 * state is non-null. It cannot be dismissed from outside while busy is true. AppNavigation picks
 * the page body from a plain page string, between a fixed header and the bottom tabs.
 */
package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Both dialogs are emitted in the same pass if pendingRestore and pendingDelete are both set. The
 * Surface is emitted after them on every composition. Most parameters are forwarded unchanged to
 * BatteryAppPage or the dialog slot builders.
 */
@Composable
internal fun BatteryAppContent(
    colors: ColorScheme,
    pendingRestore: MutableState<SessionBackup?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    prefs: SharedPreferences,
    selectedSessionId: MutableState<String?>,
    theme: MutableState<String>,
    currentUnit: MutableState<CurrentUnit>,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>,
    pendingDelete: MutableState<String?>,
    page: MutableState<String>,
    orange: Color,
    pageScroll: ScrollState,
    dark: Boolean,
    activity: MainActivity,
    reading: MutableState<Reading>,
    trend: MutableState<List<TrendPoint>>,
    log: MutableState<List<String>>,
    activeSessionId: String?,
    foreground: Boolean,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<RecordingState>,
    backgroundChoice: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    csvWriter: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<String?>,
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    backupReader: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // Copying the state into a local lets the null check smart cast restore to SessionBackup for
    // the slot calls, which a MutableState property read cannot do.
    val restore = pendingRestore.value
    if (restore != null) {
        // The dialog stays open while an operation is running.
        val dismissRestore = remember {
            {
                // busy.value is read when the dismiss request arrives, not when the lambda is
                // remembered, so a back press or outside tap always sees the current busy flag.
                if (!busy.value) {
                    pendingRestore.value = null
                }
            }
        }
        // The confirm slot receives the restore snapshot taken above together with the busy and
        // pendingRestore states that the outside-dismiss lambda also checks.
        AlertDialog(
            onDismissRequest = dismissRestore,
            confirmButton = RestoreConfirmSlot(scope, sessionStore, restore, prefs, selectedSessionId, busy, theme, currentUnit, sessions, notice, pendingRestore),
            dismissButton = RestoreDismissSlot(pendingRestore, busy),
            title = { Text("Restore backup?") },
            text = RestoreBodySlot(restore)
        )
    }
    // Follows the same pattern as the restore dialog: a local snapshot of pendingDelete for the
    // smart cast, and a remembered dismiss lambda that does nothing while busy is true.
    val deleteTarget = pendingDelete.value
    if (deleteTarget != null) {
        val dismissDelete = remember {
            {
                if (!busy.value) {
                    pendingDelete.value = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissDelete,
            confirmButton = DeleteConfirmSlot(scope, sessionStore, deleteTarget, selectedSessionId, busy, sessions, notice, pendingDelete),
            dismissButton = DeleteDismissSlot(pendingDelete, busy),
            title = { Text("Delete session?") },
            text = { Text("This recording will be removed.") }
        )
    }
    // The Surface paints the theme background over the whole window. Its content lambda is built
    // by BatteryAppPage and not written inline.
    Surface(
        Modifier.fillMaxSize(),
        color = colors.background,
        content = BatteryAppPage(page, orange, colors, pageScroll, dark, activity, selectedSessionId, notice, reading, trend, currentUnit, log, activeSessionId, foreground, notificationPermission, scope, recording, backgroundChoice, busy, loaded, sessions, csvWriter, pendingExport, pendingDelete, prefs, sessionStore, backupWriter, backupReader, theme)
    )
}

/**
 * The Surface content: the page tree with the activity's state.
 */
internal fun BatteryAppPage(
    page: MutableState<String>,
    orange: Color,
    colors: ColorScheme,
    pageScroll: ScrollState,
    dark: Boolean,
    activity: MainActivity,
    selectedSessionId: MutableState<String?>,
    notice: MutableState<String?>,
    reading: MutableState<Reading>,
    trend: MutableState<List<TrendPoint>>,
    currentUnit: MutableState<CurrentUnit>,
    log: MutableState<List<String>>,
    activeSessionId: String?,
    foreground: Boolean,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    recording: State<RecordingState>,
    backgroundChoice: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    sessions: MutableState<List<RecordedSession>>,
    csvWriter: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<String?>,
    pendingDelete: MutableState<String?>,
    prefs: SharedPreferences,
    sessionStore: SessionStore,
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    backupReader: ManagedActivityResultLauncher<Array<String>, Uri?>,
    theme: MutableState<String>,
): @Composable () -> Unit = {
    activity.AppNavigation(page, orange, colors, pageScroll, dark, selectedSessionId, notice, reading, trend, currentUnit, log, activeSessionId, foreground, notificationPermission, scope, recording, backgroundChoice, busy, loaded, sessions, csvWriter, pendingExport, pendingDelete, prefs, sessionStore, backupWriter, backupReader, theme)
}

/**
 * Declared as an extension on MainActivity, so the body runs with the activity as receiver. The
 * layout is one full-screen column: a header row, a weighted scrolling body and the tab bar at the
 * bottom.
 */
@Composable
internal fun MainActivity.AppNavigation(
    pageState: MutableState<String>,
    orange: Color,
    colors: ColorScheme,
    pageScroll: ScrollState,
    dark: Boolean,
    selectedSessionIdState: MutableState<String?>,
    noticeState: MutableState<String?>,
    readingState: MutableState<Reading>,
    trendState: MutableState<List<TrendPoint>>,
    currentUnitState: MutableState<CurrentUnit>,
    logState: MutableState<List<String>>,
    activeSessionId: String?,
    foreground: Boolean,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    recording: State<RecordingState>,
    backgroundChoice: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    sessionsState: MutableState<List<RecordedSession>>,
    csvWriter: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<String?>,
    pendingDelete: MutableState<String?>,
    prefs: SharedPreferences,
    sessionStore: SessionStore,
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    backupReader: ManagedActivityResultLauncher<Array<String>, Uri?>,
    theme: MutableState<String>,
) {
    // Because these are delegated locals, the assignments below write into the caller's
    // MutableState objects. The other states are only read here.
    var page by pageState
    var selectedSessionId by selectedSessionIdState
    var notice by noticeState
    val reading by readingState
    val trend by trendState
    val currentUnit by currentUnitState
    val log by logState
    val sessions by sessionsState
    // safeDrawing insets keep the header and the tabs clear of system bars and display cutouts.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(
                painter = painterResource(R.drawable.ic_bateli_mark),
                contentDescription = "Bateli logo",
                modifier = Modifier.size(30.dp),
                tint = orange,
            )
            Spacer(Modifier.width(10.dp))
            Text("Bateli", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the version label take all the free width, which pushes the optional
            // back button to the right edge.
            Text("0.1.0-native.14", color = colors.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The back button shows only on Help and About, the pages opened by Setup's buttons.
            // It always returns to Setup.
            if (page == "Help" || page == "About") RaisedTextButton(onClick = { page = "Setup" }) { Text("←  Setup", color = colors.onSurfaceVariant) }
        }
        // Page content is capped at 720dp and centred on wide screens.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // pageScroll is one ScrollState shared by every page, so switching pages keeps the
            // previous scroll offset unless something else resets it. widthIn plus fillMaxWidth
            // fills narrow screens and caps the width on wide ones.
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(pageScroll).padding(horizontal = 20.dp).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            // Copying notice into a local allows the smart cast. The card's close action clears
            // the shared notice, which hides it on every page.
            val shownNotice = notice
            if (shownNotice != null) DepthCard(dark) { noticeContent(shownNotice) { notice = null } }
            // A page string that matches none of the five branches renders only the notice card
            // and no page body.
            when (page) {
                "Setup" -> {
                    Text("Setup", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    DepthCard(dark) { InterpretationCard(activeSessionId, prefs, currentUnitState, recording, busy) }
                    // This card receives the whole noticeState, not the delegated value, so it can
                    // both read and set the notice.
                    DepthCard(dark) { LocalBackupsContent(activeSessionId, colors, scope, sessionStore, backupWriter, backupReader, loaded, busy, recording, theme, currentUnitState, pendingExport, noticeState) }
                    DepthCard(dark) { AppearanceContent(prefs, theme) }
                    // With IntrinsicSize.Min height and fillMaxHeight on both buttons, the two
                    // buttons take the height of the taller one. Help sizes to its label and About
                    // takes the remaining width.
                    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        RaisedOutlinedButton(onClick = { page = "Help" }, modifier = Modifier.fillMaxHeight()) {
                            Text("?  Help", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        RaisedOutlinedButton(onClick = { page = "About" }, modifier = Modifier.weight(1f).fillMaxHeight()) {
                            Text("ⓘ  About", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Text("by appmaker.example © 2026 Ireland", color = colors.onSurfaceVariant, modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
                "History" -> {
                    // The page key is "History" but its title reads "Diags".
                    Text("Diags", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // The device label joins three Build fields. For example, manufacturer "acme",
                    // model "X1" and release "14" give "acme X1 · Android 14". log.isNotEmpty() is
                    // passed as a flag next to the share action.
                    DeviceDiagnosticsCard(reading, currentUnit, dark, Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE, log.isNotEmpty()) { share(log) }
                    DepthCard(dark) { recordingControls(activeSessionId, colors, foreground, notificationPermission, scope, recording, dark, backgroundChoice, busy, loaded, noticeState, currentUnitState) }
                    // An id that matches no session, such as one left behind after a delete or a
                    // restore, gives null here. The page then falls back to the list without
                    // clearing selectedSessionId.
                    val selected = sessions.firstOrNull { it.id == selectedSessionId }
                    if (selected == null) {
                        // The empty-state card appears only when there are no sessions, in which
                        // case the forEach below draws nothing.
                        if (sessions.isEmpty()) DepthCard(dark) { emptySessionsContent() }
                        // Opening a row stores that session's id, and the next recomposition finds
                        // it above and shows the detail view.
                        sessions.forEach { session -> DepthCard(dark) { sessionRow(session, onOpen = { selectedSessionId = session.id }) } }
                    } else {
                        // Clearing the id returns to the list. The session itself is not affected.
                        RaisedTextButton(onClick = { selectedSessionId = null }) { backToListLabel() }
                        DepthCard(dark) { selectedSessionContent(selected, colors, csvWriter, busy, pendingExport, pendingDelete) }
                        SessionSummaryCards(selected, dark)
                        // Each recorded sample becomes a TrendPoint. The last flag is true only
                        // for a status exactly equal to "Charging", so any other string, including
                        // another letter case, counts as not charging.
                        TrendCard(selected.samples.map { TrendPoint(it.elapsed, it.percent, it.segment, it.status == "Charging") }, dark, "Recorded session", "recorded samples")
                        SessionChartCard(selected, dark)
                        // Shows at most five samples, the last five in list order with the last
                        // one first. For samples s1..s8, takeLast(5) gives s4..s8 and reversed
                        // gives s8..s4.
                        selected.samples.takeLast(5).reversed().forEach { sample -> DepthCard(dark) { sampleRow(sample) } }
                    }
                }
                "Live" -> {
                    // The Live page draws from the live reading and trend states, not from a
                    // recorded session.
                    Text("Battery overview", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    BatteryHero(reading, dark)
                    MetricGrid(reading, dark)
                    TrendCard(trend, dark)
                }
                "About" -> {
                    AboutContent()
                }
                "Help" -> {
                    HelpContent()
                }
            }
            }
        }
        // The tab bar writes page directly. It sits outside the scrolling body, so it stays
        // visible while the body scrolls.
        BateliTabs(page) { page = it }
    }
}
