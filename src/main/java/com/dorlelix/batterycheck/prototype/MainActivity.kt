/*
 * Hosts the Compose screen that shows live battery readings, records sessions, and exports, backs
 * up or restores them. onStart and onStop flip the `active` snapshot flag, and BatteryApp receives
 * it as `foreground`. Effects keyed on that flag register the ACTION_BATTERY_CHANGED receiver and
 * start or cancel the observation and session-refresh jobs, so nothing samples while the activity
 * is stopped. UI state lives in remembered MutableState holders that are passed by reference to
 * BatteryAppContent and the helper jobs, which write into them. Recording itself is delegated to
 * the application's recorder, and background recording to RecordingService via startBackground.
 */
package com.dorlelix.batterycheck.prototype

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Fetched through ViewModelProvider, so the same instance survives configuration changes such
     * as rotation. Its segment is handed to observeBattery.
     */
    private val recordingRuntime by lazy {
        ViewModelProvider(this)[RecordingRuntime::class.java]
    }
    /**
     * A getter rather than a stored field, so every access reads the recorder owned by the
     * application object, which outlives any single activity instance.
     */
    internal val recorder get() = (application as BateliApplication).recorder
    internal val batteryReader by lazy { BatteryReader(this) }
    /**
     * Snapshot state, so each change recomposes the content with a new `foreground` argument and
     * restarts every effect keyed on it.
     */
    private var active by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BatteryApp(active)
        }
    }

    override fun onStart() {
        super.onStart()
        // Set after super.onStart, so the battery receiver and observation jobs only start once
        // the activity is visible.
        active = true
    }

    override fun onStop() {
        // Cleared before the recorder call and before super.onStop, so recomposition tears down
        // the receiver and the foreground sampling jobs. foregroundGap() is called on every stop.
        active = false
        recorder.foregroundGap()
        super.onStop()
    }

    @Composable
    private fun BatteryApp(foreground: Boolean) {
        // Theme and current-unit choices come from the private "settings" preferences file, read
        // once per composition lifetime.
        val prefs = remember { getSharedPreferences("settings", MODE_PRIVATE) }
        val theme = remember { mutableStateOf(prefs.getString("theme", "System") ?: "System") }
        // The stored enum name is parsed with valueOf, which throws for an unknown name.
        // runCatching then falls back to MICROAMPS, so a stored "FOO" or a missing key both yield
        // MICROAMPS.
        val currentUnit = remember { mutableStateOf(runCatching { CurrentUnit.valueOf(prefs.getString("currentUnit", CurrentUnit.MICROAMPS.name) ?: CurrentUnit.MICROAMPS.name) }.getOrDefault(CurrentUnit.MICROAMPS)) }
        // Only the page and the selected session id use rememberSaveable and survive activity
        // recreation. The other holders here restart from their initial values.
        val page = rememberSaveable { mutableStateOf("Live") }
        val trend = remember { mutableStateOf(emptyList<TrendPoint>()) }
        // A fresh scroll position for every page
        val pageScroll = remember(page.value) { ScrollState(0) }
        val reading = remember { mutableStateOf(Reading()) }
        val batteryIntent = remember { mutableStateOf<Intent?>(null) }
        val log = remember { mutableStateOf(emptyList<String>()) }
        val logFile = remember { File(filesDir, "diagnostic-log.txt") }
        val loaded = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val store = remember { recorder.store }
        // Collects the recorder's state flow. A null id means no session is running, and
        // startBackground requires exactly that.
        val recording = recorder.state.collectAsState()
        val activeSession = recording.value.id
        val backgroundChoice = remember { mutableStateOf(false) }
        val sessions = remember { mutableStateOf(emptyList<RecordedSession>()) }
        val selectedSessionId = rememberSaveable { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val notice = remember { mutableStateOf<String?>(null) }
        val pendingExport = remember { mutableStateOf<String?>(null) }
        val pendingRestore = remember { mutableStateOf<SessionBackup?>(null) }
        val pendingDelete = remember { mutableStateOf<String?>(null) }

        // A null uri means the user dismissed the file picker. The pending export and the busy
        // flag are cleared so the UI is usable again. Otherwise the write runs in the
        // composition's coroutine scope.
        val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri == null) {
                pendingExport.value = null; busy.value = false
            } else {
                scope.launch { saveBackup(this@MainActivity, uri, pendingExport, notice, busy) }
            }
        }
        val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri == null) {
                pendingExport.value = null; busy.value = false
            } else {
                scope.launch { saveCsv(this@MainActivity, uri, pendingExport, notice, busy) }
            }
        }
        // On cancel only busy is cleared. pendingRestore is left as it was, unlike the export
        // launchers, which also clear their pending value.
        val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) {
                busy.value = false
            } else {
                scope.launch { restoreBackup(this@MainActivity, uri, pendingRestore, notice, busy) }
            }
        }

        // "Dark" forces the dark scheme, and "System" follows the platform setting. Any other
        // stored value, such as "Light", gives the light scheme.
        val dark = theme.value == "Dark" || (theme.value == "System" && isSystemInDarkTheme())
        val orange = BateliOrange
        val scheme = if (dark) darkColorScheme(
            primary = orange, onPrimary = Color(0xFF17191C), primaryContainer = Color(0xFF493021), onPrimaryContainer = Color(0xFFFFDCC3),
            secondary = orange, secondaryContainer = Color(0xFF493021), onSecondaryContainer = Color(0xFFFFDCC3),
            background = Color(0xFF151719), onBackground = Color(0xFFF4F3EF), surface = Color(0xFF24272B), onSurface = Color(0xFFF4F3EF),
            surfaceVariant = Color(0xFF303439), onSurfaceVariant = Color(0xFFBFC2C6), outline = Color(0xFF50555B), surfaceContainer = Color(0xFF222529)
        ) else lightColorScheme(
            primary = orange, onPrimary = Color(0xFF17191C), primaryContainer = Color(0xFFFFDFC7), onPrimaryContainer = Color(0xFF48250F),
            secondary = Color(0xFFAA4905), secondaryContainer = Color(0xFFFFDFC7), onSecondaryContainer = Color(0xFF48250F),
            background = Color(0xFFF5F3EE), onBackground = Color(0xFF202326), surface = Color(0xFFFFFDF9), onSurface = Color(0xFF202326),
            surfaceVariant = Color(0xFFE9E6E0), onSurfaceVariant = Color(0xFF565B60), outline = Color(0xFF777C80), surfaceContainer = Color(0xFFFFFDF9)
        )
        // SideEffect runs after every successful composition, so the system bar style is reapplied
        // whenever `dark` flips. Both bars use the same transparent style for the current theme.
        SideEffect {
            val style = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT) else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
            enableEdgeToEdge(style, style)
        }

        // Back is intercepted only off the Live page, so on Live the system handles it normally.
        // Help and About return to Setup, and every other page returns to Live.
        BackHandler(page.value != "Live") { page.value = if (page.value in listOf("Help","About")) "Setup" else "Live" }
        LaunchedEffect(Unit) {
            // The file log is read before the sessions; loaded turns true only after both steps,
            // which unblocks sampling.
            loadHistory(logFile, log, this@MainActivity, store, sessions, notice, loaded)
        }

        // Keyed on foreground, so the receiver is registered on start and disposed on stop. A new
        // receiver object is created on each run even when it is not registered.
        DisposableEffect(foreground) {
            var registered = false
            val receiver = BatteryIntentReceiver(batteryIntent)
            if (foreground) {
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // registerReceiver returns the current sticky battery intent, which is stored
                // immediately so readings exist before the next broadcast. API 33 and later take
                // an explicit export flag, and this receiver is not exported.
                batteryIntent.value = if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
                // Tells ReceiverDisposable whether there is anything to unregister, since the
                // background branch never registers.
                registered = true
            }
            ReceiverDisposable(registered, this@MainActivity, receiver)
        }
        // Restarts whenever visibility, the loaded flag or the current unit changes. Switching
        // units therefore restarts observation under the new interpretation.
        LaunchedEffect(foreground, loaded.value, currentUnit.value) {
            observeBattery(foreground, this@MainActivity, loaded, recordingRuntime.segment, log, batteryIntent, currentUnit, reading, trend, logFile)
        }

        // The recorder's revision is a key, so every change to it reloads the session list from
        // the store. It also reloads when foreground or loaded changes.
        LaunchedEffect(foreground, loaded.value, recording.value.revision) { refreshSessionsJob(foreground, loaded, store, sessions, notice) }
        // Re-run whenever the recorder publishes a different message, which lets
        // recordingNoticeJob surface it through notice.
        LaunchedEffect(recording.value.message) { recordingNoticeJob(recording, notice) }

        // When notification permission is granted, startBackground runs with the values from the
        // latest composition. When it is refused, only a notice is shown and no recording starts.
        val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startBackground(foreground, loaded.value, activeSession, currentUnit.value, notice)
            else notice.value = "Background recording was not started. Allow notifications to keep its Stop action visible, or use foreground recording."
        }

        // All state holders and launchers are passed down, so BatteryAppContent reads and writes
        // the same state that the effects above observe.
        MaterialTheme(colorScheme = scheme) {
            BatteryAppContent(scheme, pendingRestore, busy, scope, store, prefs, selectedSessionId, theme, currentUnit, sessions, notice, pendingDelete, page, orange, pageScroll, dark, this@MainActivity, reading, trend, log, activeSession, foreground, notificationLauncher, recording, backgroundChoice, loaded, exportLauncher, pendingExport, backupLauncher, restoreLauncher)
        }
    }

    // Background recording needs a loaded, visible app and no session already running
    internal fun startBackground(foreground: Boolean, loaded: Boolean, activeSession: String?, currentUnit: CurrentUnit, noticeState: MutableState<String?>) {
        // Delegated to the passed holder, so assigning notice writes noticeState.value and the
        // screen recomposes with the message.
        var notice by noticeState
        // If any condition fails, the call returns silently with no notice.
        if (foreground && loaded && activeSession == null) {
            if (!RecordingService.notificationsAvailable(this)) {
                notice = "Enable Bateli recording notifications in Android Settings, or use foreground recording."
                return
            }
            // The service is started only if the recorder accepts the background request. If it
            // refuses, nothing is started and nothing is reported here.
            if (recorder.requestBackground()) {
                try {
                    // The selected unit travels as its enum name in the "currentUnit" extra,
                    // alongside the ACTION_START action.
                    startForegroundService(Intent(this, RecordingService::class.java).setAction(RecordingService.ACTION_START).putExtra("currentUnit", currentUnit.name))
                } catch (e: RuntimeException) {
                    // startForegroundService can throw when the platform refuses a start from the
                    // current state. The recorder is told the start failed, with a message for the
                    // user, instead of the exception escaping.
                    recorder.failStart("Android could not start background recording. Reopen Bateli and try again, or use foreground recording.")
                }
            }
        }
    }

    /**
     * Each option gets an equal weighted share of the row. Selection is by string equality with
     * `selected`. The RadioButton has no click handler, so the whole row is the single clickable,
     * radio-role target for touch and accessibility.
     */
    @Composable
    private fun SegmentedButton(options: List<String>, selected: String, onSelect: (String) -> Unit) = Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement=Arrangement.spacedBy(1.dp), verticalAlignment=Alignment.CenterVertically) {
        options.forEach { Row(Modifier.weight(1f).selectable(it==selected, role=Role.RadioButton, onClick={onSelect(it)}).padding(10.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Center){ RadioButton(it==selected,null); Text(it) } }
    }
    /**
     * Emits only Text composables with no container of its own, so the caller's layout decides how
     * they are stacked.
     */
    @Composable internal fun HelpContent() {Text("Validate this device",style=MaterialTheme.typography.headlineSmall);Text("1. Compare the percentage with Android's battery indicator.\n\n2. Connect a charger. Confirm Charging and note current, voltage and temperature. Wait 30 seconds for readings to settle.\n\n3. Unplug. Confirm the state changes. Check whether current becomes negative. Some manufacturers report differently.\n\n4. Close the app, enable airplane mode, and reopen. All readings should still work.\n\n5. Try Dark, Light and System themes; rotate your device.\n\n6. Share the diagnostic log only if needed. Review it, then choose the destination yourself.");Text("What the readings mean",fontWeight=FontWeight.Bold);Text("A: net current at the battery, including device consumption. Live shows one decimal; diagnostics and CSV retain mA and greater precision. V: battery voltage, not USB voltage. °C: battery sensor temperature, not CPU temperature. W: battery current × battery voltage. Health: an Android category, not a remaining-capacity percentage.");Text("Unavailable means Android did not supply a supported value. No value is fabricated. A zero current reading needs device testing. Charging state and current direction may differ when charging is paused or the device consumes more than the charger supplies.");Text("Keep the app visible for measurement comparisons. The diagnostic log keeps the latest 200 foreground entries locally; it is separate from recorded sessions.");Text("Current-unit validation",fontWeight=FontWeight.Bold);Text("Android µA divides the raw integer by 1,000 to display mA. Device mA uses the raw integer directly. Keep Android µA unless comparison testing supports the alternative. The selector applies to both instantaneous and average current; both still need validation. Power follows the selected interpretation. Logs preserve raw integers and the interpretation used. Selecting Device mA does not prove the device reports that unit.");Text("Recording, history & backups",fontWeight=FontWeight.Bold);Text("Start recording in Diags. Foreground recording is the default and pauses when you switch away or lock the screen. To record while using other apps, enable Continue in background before starting and allow recording notifications. Stop from Diags or the notification. Both modes aim for a sample about every 10 seconds; Android sleep and battery restrictions can delay background samples. Gaps are shown rather than filled. Recording itself uses some battery. No wake lock, exact alarm or automatic restart is used. Swiping Bateli from recent apps can leave a background session running; use Stop to finish it. Force stop, reboot or process death ends observation; reopen to mark an unfinished session interrupted. Stop before backup, restore or changing current interpretation.");Text("Session history holds up to 30 sessions and 10,000 samples total, with 3,600 samples per session. Recording stops at a sample limit. Existing sessions are never silently removed. Export or back up, then delete sessions to free space. Sample count is not elapsed recording duration; gaps can occur.");Text("Open a session in Diags to view its level trend, switch its session chart between Current (A), Power (W), Voltage (V) and Temperature (°C), inspect latest readings, export CSV or delete it. Chart scales adjust to valid readings; current/power include a zero reference and keep their signs. Horizontal position uses elapsed time across the full sample span. Missing values, segment boundaries and intervals over 25 seconds break the line. A single valid sample appears as a dot; an unsupported metric shows no valid readings. Chart colours follow Android Charging status, independent of current sign. Stored readings and CSV keep their precision when Live values are rounded. Empty CSV values mean unavailable. In Setup, Save stores sessions and theme/current preferences as readable JSON, without diagnostic logs. Restore validates the file first, then asks before replacing history and preferences. Save to a local folder for offline use. Backups are not encrypted.");Text("Session summaries",fontWeight=FontWeight.Bold);Text("Open a session in Diags for duration, sample span, gaps and first/last recorded battery levels. Duration includes pauses and can include the interval before an interrupted session is closed on reopening; it is not continuously observed time. Sample span is the elapsed time between first and last readings, including gaps. Minimum, maximum and averages use only valid recorded current, calculated battery-side power and temperature. Averages give each valid sample equal weight; they are not time-weighted and are separate from Android’s average-current reading. Missing values stay unavailable and gap intervals add no readings. A mixed charging/discharging session can average near zero; signs are retained. Summaries update existing sessions without changing their saved readings or interpretation.");Text("Updates",fontWeight=FontWeight.Bold);Text("Install a newer test APK over this one. Check the version at the top. This is a native app; there is no service worker. Do not uninstall unless instructed, because uninstalling removes local data.")}
    @Composable internal fun AboutContent() {Text("About Bateli",style=MaterialTheme.typography.headlineSmall);Text("Bateli — Your battery, clearly. An offline native Android battery instrument. This early build introduces the approved dashboard and branding. Foreground and optional background recording, local session history, CSV export and manual backup/restore are available. Background recording has an explicit recording notification and Stop action; screen-off reliability needs device validation.");Text("Privacy",fontWeight=FontWeight.Bold);Text("No accounts, analytics, advertising, server or INTERNET permission. Settings, recorded sessions and the latest 200 diagnostic entries remain in internal app storage. CSV and JSON backup files leave this storage only when you explicitly save them using the Android file picker. Android backup is disabled. Logs include device model, Android/app version and battery readings only when you explicitly share them.");Text("Terms of use",fontWeight=FontWeight.Bold);Text("This experimental prototype is provided for evaluation without a guarantee of accuracy or fitness for a particular purpose. Device sensors and manufacturer reporting vary. Do not use it for safety-critical decisions. No electrical measurement at the charger socket is provided. Nothing in these terms limits rights that cannot lawfully be excluded.");Text("Data controls",fontWeight=FontWeight.Bold);Text("Android Settings → Apps → Bateli → Storage → Clear data removes local settings, sessions and diagnostics. Files you previously exported or backed up are not removed. Uninstalling also removes them.")}
    /**
     * Formats epoch milliseconds with the device's default locale and time zone. A new formatter
     * is built on every call.
     */
    internal fun sessionDate(time: Long): String = SimpleDateFormat("dd MMM yyyy · HH:mm:ss", Locale.getDefault()).format(Date(time))
    /**
     * Null, infinite and NaN values all give "Unavailable". For NaN and infinity the abs(value) <=
     * MAX_VALUE test is false, so Double.POSITIVE_INFINITY and Double.NaN never reach
     * formattedNumber.
     */
    internal fun format(value: Double?, decimals: Int, unit: String): String =
        if (value != null && kotlin.math.abs(value) <= Double.MAX_VALUE) BatteryMath.formattedNumber(value, decimals, Locale.getDefault()) + " " + unit else "Unavailable"
    /**
     * Prepends a header with the app label, manufacturer, model and Android release to the log
     * lines, each on its own line. The user picks the destination in the system chooser.
     */
    internal fun share(log: List<String>) {
        val text = "Bateli v0.1.0-native.14\n${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE}\nBattery-side readings, not charger output.\n\n${log.joinToString("\n")}"
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type="text/plain"; putExtra(Intent.EXTRA_TEXT,text) }, "Share diagnostic log"))
    }
}
