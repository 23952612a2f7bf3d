/*
 * Tracks at most one recording session in a StateFlow and writes sessions and samples through
 * SessionStore. Every method is synchronized, so state checks and updates cannot interleave. A
 * background start is a handshake: requestBackground reserves the slot with starting, start opens
 * the session, and serviceClosing and serviceClosed bracket the service shutdown through stopping.
 * sample keeps only readings from the mode that owns the session, at the cadence's pace. Each
 * change to the session raises revision so observers can tell states apart.
 */
package com.dorlelix.batterycheck.prototype

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RecordingCoordinator(val store: SessionStore) {
    private val mutableState = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = mutableState.asStateFlow()
    private var cadence = RecordingCadence()
    private var initialized = false

    @Synchronized
    fun initialize() {
        // Runs store.recover once per coordinator; start calls this so recovery always comes
        // before the first new session.
        if (initialized) return
        store.recover()
        initialized = true
    }

    @Synchronized
    fun requestBackground(): Boolean {
        // The starting flag reserves the slot, so a second request returns false until start,
        // failStart or serviceClosed clears it.
        if (state.value.id != null || state.value.starting || state.value.stopping) return false
        mutableState.value = state.value.copy(starting = true, message = null)
        return true
    }

    @Synchronized
    fun serviceClosing() {
        mutableState.value = state.value.copy(stopping = true)
    }

    @Synchronized
    fun serviceClosed() {
        mutableState.value = state.value.copy(starting = false, stopping = false)
    }

    @Synchronized
    fun failStart(message: String) {
        // A failure message is dropped once a session id exists, because the start already
        // succeeded.
        if (state.value.id == null) mutableState.value = state.value.copy(starting = false, message = message)
    }

    @Synchronized
    fun start(unit: CurrentUnit, mode: RecordingMode): String {
        initialize()
        check(!state.value.stopping) { "Recording service is stopping" }
        check(state.value.id == null) { "A recording is already running" }
        // While a background start is reserved, only a BACKGROUND start may go ahead; a foreground
        // start throws IllegalStateException.
        check(!state.value.starting || mode == RecordingMode.BACKGROUND) { "Background recording is starting" }
        val id = store.start(unit, mode.label)
        cadence = RecordingCadence()
        // A fresh state clears starting, stopping and message, while revision keeps counting up
        // from the previous state.
        mutableState.value = RecordingState(
            id = id,
            mode = mode,
            revision = state.value.revision + 1
        )
        return id
    }

    @Synchronized
    fun foregroundGap() {
        // Gaps are marked only for foreground sessions.
        if (state.value.mode == RecordingMode.FOREGROUND) cadence.markGap()
    }

    @Synchronized
    fun sample(
        reading: Reading,
        owner: RecordingMode,
        elapsed: Long = SystemClock.elapsedRealtime(),
        time: Long = System.currentTimeMillis()
    ): Boolean {
        val snapshot = state.value
        val id = snapshot.id ?: return false
        // Readings from the other mode, or arriving before the cadence is due, are dropped without
        // changing state.
        if (snapshot.mode != owner || !cadence.due(elapsed)) return false
        try {
            val segment = cadence.segmentFor(elapsed)
            val saved = store.append(
                id,
                SessionSample(
                    time = time,
                    elapsed = elapsed,
                    segment = segment,
                    percent = reading.percent,
                    current = reading.current,
                    voltage = reading.voltage,
                    temperature = reading.temperature,
                    status = reading.status,
                    source = reading.source,
                    rawCurrent = reading.rawCurrent,
                    rawVoltage = reading.rawVoltage
                )
            )
            if (saved) {
                cadence.saved(elapsed)
                mutableState.value = snapshot.copy(revision = snapshot.revision + 1)
                return true
            }
            // A false append ends the session in state without calling store.stop; a background
            // session also sets stopping, so requestBackground refuses until serviceClosed.
            val limitBackground = snapshot.mode == RecordingMode.BACKGROUND
            mutableState.value = RecordingState(
                mode = snapshot.mode,
                stopping = limitBackground,
                revision = snapshot.revision + 1,
                message = "Recording stopped at a local storage limit or because the session ended."
            )
            return false
        } catch (e: Exception) {
            // Setting stopping first makes stop carry stopping=true into its reset state; the
            // message is then written over stop's result.
            val background = owner == RecordingMode.BACKGROUND
            if (background) serviceClosing()
            stop("Stopped after storage error", owner)
            mutableState.value = state.value.copy(
                message = "Recording stopped after a storage error. Previously saved samples remain in history."
            )
            return false
        }
    }

    @Synchronized
    fun stop(note: String, owner: RecordingMode? = null) {
        val snapshot = state.value
        // A mismatched owner is ignored, except that BACKGROUND may cancel a pending start: with
        // mode null and starting true, the id is null, store is untouched and the state resets.
        if (owner != null && snapshot.mode != owner && !(owner == RecordingMode.BACKGROUND && snapshot.starting)) return
        try {
            // The note gets the mode label as a prefix, for example "Background · Stopped after
            // storage error".
            snapshot.id?.let { store.stop(it, "${snapshot.mode?.label ?: "Recording"} · $note") }
            mutableState.value = RecordingState(
                stopping = snapshot.stopping,
                revision = snapshot.revision + 1
            )
        } catch (e: Exception) {
            // The id and mode are kept so Stop can be tried again.
            mutableState.value = snapshot.copy(
                starting = false,
                message = "Session could not be closed. Check device storage and try Stop again."
            )
        }
    }
}
