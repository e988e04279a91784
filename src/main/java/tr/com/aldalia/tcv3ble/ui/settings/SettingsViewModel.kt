package tr.com.aldalia.tcv3ble.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tr.com.aldalia.tcv3.ttoop.DeviceClock
import tr.com.aldalia.tcv3.ttoop.ScentProgram
import tr.com.aldalia.tcv3.ttoop.ScheduleWindow
import tr.com.aldalia.tcv3.ttoop.Tcv3Client
import tr.com.aldalia.tcv3.ttoop.Tcv3LockedException
import tr.com.aldalia.tcv3.ttoop.driftSecondsFrom

/**
 * Owns the connected device's scent program: reads it on entry, lets the page edit a draft,
 * and writes the draft back to the cartridge (then commits it to the device's flash).
 * Also syncs the device clock and tracks live status, telemetry and signal strength.
 */
class SettingsViewModel(private val client: Tcv3Client) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * This block runs before rssiWindow is initialised, since properties initialise in declaration
     * order. Nothing called from here may touch rssiWindow.
     */
    init {
        // Keep the client's report stream running while this page is open.
        client.startPumping()
        observeReportedClock()
        observeLiveStatus()
        refresh() // read the cartridge's settings as soon as the page opens
    }

    /** Last few RSSI samples, averaged so the signal doesn't jitter on screen. Cleared when the reading drops. */
    private val rssiWindow = ArrayDeque<Int>()

    /** Request the live-status stream and fold its reports into the page state. */
    private fun observeLiveStatus() {
        requestLiveStatus()
        viewModelScope.launch {
            client.statusReports.collect { status -> _state.update { it.copy(liveStatus = status) } }
        }
    }

    /** (Re)start the live-status stream, unless a save or unlock is in flight. Failures are ignored. */
    fun requestLiveStatus() {
        // The stream is not restarted while a save or unlock is running. The caller has to request
        // it again afterwards.
        if (_state.value.saving || _state.value.unlocking) return
        viewModelScope.launch {
            runCatching { client.startLiveStatus() }
        }
    }

    /** Feed one RSSI sample into the rolling average; null clears the window and the readout. */
    fun updateRssi(rssi: Int?) {
        if (rssi == null) {
            rssiWindow.clear()
            // Only emits a state change when a reading was shown before.
            if (_state.value.rssi != null) _state.update { it.copy(rssi = null) }
            return
        }
        rssiWindow.addLast(rssi)
        // Keeps at most RSSI_SAMPLES (4) entries, dropping the oldest first.
        while (rssiWindow.size > RSSI_SAMPLES) rssiWindow.removeFirst()
        // Example: samples -60, -62, -61 and -70 average to -63.25, which rounds to -63.
        val average = rssiWindow.average().roundToInt()
        // Skips the update when the rounded average hasn't changed.
        if (_state.value.rssi != average) _state.update { it.copy(rssi = average) }
    }

    /** Stop the live-status stream. Failures are ignored. */
    fun stopLiveStatus() {
        viewModelScope.launch {
            runCatching { client.stopLiveStatus() }
        }
    }

    /** Recompute the clock drift whenever the device reports its clock. */
    private fun observeReportedClock() {
        viewModelScope.launch {
            client.deviceClockReports.collect { reported ->
                // Skip the write when neither the clock nor the drift has changed.
                _state.update { s ->
                    val drift = reported.driftSecondsFrom(DeviceClock.now())
                    if (s.clockDriftSeconds == drift && s.reportedClock == reported) s
                    else s.copy(clockDriftSeconds = drift, reportedClock = reported)
                }
            }
        }
    }

    /** Read the cartridge's settings; on success the draft is reset to what was read. */
    fun refresh() {
        viewModelScope.launch {
            // loading is set and the old error cleared before the read, so the page shows
            // progress.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { client.readScentProgramDetailed() }
                .onSuccess { read ->
                    _state.value = _state.value.copy(
                        loading = false,
                        saved = read.program,
                        draft = read.program, // a fresh draft starts as the saved state, so it isn't "dirty"
                        savedWords = read.words,
                        windowsDiverged = read.windowsDiverged,
                        saving = false,
                        error = null,
                        message = null,
                    )
                    // Telemetry is read only after the program read succeeds.
                    refreshTelemetry()
                }
                .onFailure {
                    // Keeps the previous saved program and draft on failure.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = it.message ?: "Karttan okunamadı",
                    )
                }
        }
    }

    /** Read the device telemetry and the clock drift against the phone's current time. Failures are ignored. */
    fun refreshTelemetry() {
        viewModelScope.launch {
            runCatching { client.readTelemetry() }
                .onSuccess { telemetry ->
                    _state.value = _state.value.copy(
                        telemetry = telemetry,
                        clockDriftSeconds = telemetry.driftSecondsFrom(DeviceClock.now()),
                    )
                }
        }
    }

    /** Apply an edit to the draft. Pure/in-memory — nothing is written until an explicit save or commit. */
    fun edit(transform: (ScentProgram) -> ScentProgram) {
        // Does nothing until a program has been read, since the draft is still null.
        val current = _state.value.draft ?: return
        _state.value = _state.value.copy(draft = transform(current), message = null)
    }

    fun setOnSeconds(value: Int) = edit { it.setOnSeconds(value) }
    fun setOffSeconds(value: Int) = edit { it.setOffSeconds(value) }

    /** Set the device's clock to the phone's current time. */
    fun syncClock() {
        viewModelScope.launch {
            _state.value = _state.value.copy(syncingClock = true, error = null, message = null)
            // The same timestamp is sent, shown in the message and stored as lastSyncedClock.
            val now = DeviceClock.now()
            runCatching { client.syncClock(now) }
                .onSuccess { versions ->
                    _state.value = _state.value.copy(
                        message = "Cihaz saati ayarlandı: " + now.format(),
                        versions = versions,
                        syncingClock = false,
                        lastSyncedClock = now,
                    )
                    // Reread telemetry so the drift reflects the new clock.
                    refreshTelemetry()
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        syncingClock = false,
                        error = it.message ?: "Cihaz saati ayarlanamadı",
                    )
                }
        }
    }

    /** Flip one weekday on/off in the draft. */
    fun setDayEnabled(day: Int, on: Boolean) = edit { it.setDayEnabled(day, on) }

    /** Edit the daily window in the draft. */
    fun setWindow(transform: (ScheduleWindow) -> ScheduleWindow) = edit { it.setWindow(transform) }

    /** Drop the unsaved edit: the draft reverts to the saved program. */
    fun discard() {
        // Does nothing before the first successful read.
        val saved = _state.value.saved ?: return
        _state.value = _state.value.copy(draft = saved, message = null)
    }

    /**
     * Write only the draft words that differ from the last-read card, then commit to flash if
     * anything was written. A no-op when the draft matches the saved program.
     */
    fun commitDraft() {
        val draft = _state.value.draft ?: return
        val saved = _state.value.saved
        // If the draft equals the saved program, nothing is written. A non-null draft with a null
        // saved program still goes ahead and writes every word.
        if (draft == saved) return
        viewModelScope.launch {
            _state.value = _state.value.copy(saving = true, error = null, message = null)
            val newWords = draft.toWords()
            // Read from the state at launch time, not when commitDraft was called.
            val oldWords = _state.value.savedWords
            val indices = ScentProgram.READ_INDICES
            runCatching {
                var wrote = false
                newWords.forEachIndexed { i, w ->
                    if (oldWords != null && oldWords[i] == w) return@forEachIndexed
                    client.writeParam(indices[i], w)
                    wrote = true
                }
                // If no word changed, no flash commit is sent.
                if (wrote) {
                    // A failed flash commit doesn't fail the write itself.
                    runCatching { client.commitToFlash() }
                }
            }.onSuccess {
                _state.value = _state.value.copy(
                    saved = draft,
                    savedWords = newWords,
                    windowsDiverged = false,
                    saving = false,
                    message = "✓ Kaydedildi",
                )
            }.onFailure { e ->
                if (e is Tcv3LockedException) {
                    // The saved state is left as it was, so a retry after unlocking compares
                    // against the same words.
                    _state.value = _state.value.copy(saving = false, needsPin = true, pinError = null)
                } else {
                    _state.value = _state.value.copy(saving = false, error = e.message ?: "Karta yazılamadı")
                }
            }
        }
    }

    /** Write the whole draft, then commit it to flash. */
    fun save() {
        val draft = _state.value.draft ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null, message = null) }
            val written = runCatching { client.writeScentProgram(draft) }
            if (written.isFailure) {
                // Safe to unwrap: isFailure guarantees an exception is present.
                val error = written.exceptionOrNull()!!
                if (error is Tcv3LockedException) {
                    _state.update { it.copy(saving = false, needsPin = true, pinError = null) }
                    return@launch
                }
                _state.update { it.copy(saving = false, error = error.message ?: "Karta yazılamadı") }
                return@launch
            }
            // Flash commit is only reached after the whole program was written. Every write
            // failure returns above.
            runCatching { client.commitToFlash() }
                .onSuccess { count ->
                    _state.update {
                        it.copy(
                            saved = draft,
                            savedWords = draft.toWords(),
                            windowsDiverged = false,
                            saving = false,
                            message = "Kaydedildi — $count ayar cihaz hafızasına yazıldı.",
                        )
                    }
                }
                .onFailure { error ->
                    if (error is Tcv3LockedException) {
                        _state.update {
                            it.copy(
                                saving = false,
                                needsPin = true,
                                pinError = null,
                            )
                        }
                    } else {
                        // The parameters were written; only the flash commit went unconfirmed.
                        _state.update {
                            // A non-lock commit failure still marks the draft as saved. The
                            // parameter writes already succeeded.
                            it.copy(
                                saved = draft,
                                savedWords = draft.toWords(),
                                windowsDiverged = false,
                                saving = false,
                                message = "Kaydedildi. Bu firmware sürümü kayıt onayı döndürmüyor, ancak ayarları kendiliğinden kalıcı hafızaya alıyor.",
                            )
                        }
                    }
                }
            // Reached after a successful commit and after either commit failure. It is skipped
            // when the write itself failed.
            refreshTelemetry()
        }
    }

    /** Submit the PIN. A rejected PIN keeps the sheet open with a message; an accepted one closes it
     *  and retries the draft commit. */
    fun submitPin(pin: String) {
        val trimmed = pin.trim()
        // A blank PIN is ignored and no unlock is attempted.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(unlocking = true, pinError = null)
            // An exception from unlock counts the same as a rejected PIN.
            val unlocked = runCatching { client.unlock(trimmed) }.getOrDefault(false)
            if (unlocked) {
                _state.value = _state.value.copy(needsPin = false, unlocking = false, pinError = null)
                // After an unlock, the retry always goes through commitDraft, even when the lock
                // was hit in save(). Only the words that differ from savedWords are resent.
                commitDraft()
            } else {
                _state.value = _state.value.copy(unlocking = false, pinError = "PIN kabul edilmedi — cihazın PIN'i bu olmayabilir.")
            }
        }
    }

    /**
     * Closes the PIN sheet without retrying. The draft stays unsaved.
     */
    fun dismissPin() {
        _state.value = _state.value.copy(needsPin = false, pinError = null)
    }

    companion object {
        /** Upper bound in seconds (24 h). */
        const val MAX_SECONDS = 86_400

        /** Number of RSSI samples in the rolling average. */
        private const val RSSI_SAMPLES = 4

        fun factory(client: Tcv3Client): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds a SettingsViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(client) as T
            }
    }
}
