/*
 * Draws the settings page from SettingsViewModel's state flow and sends every user action back to
 * the view model; nothing here changes state directly. The program editor appears only once a
 * draft exists. It changes one field at a time through copy lambdas or the view model's setters,
 * and numeric fields are filtered and clamped before they reach it. Save and discard follow the
 * dirty and saving flags. A PIN dialog covers the page while needsPin is set, and live status is
 * requested again each time saving and unlocking have both ended.
 */
package tr.com.aldalia.tcv3ble.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tr.com.aldalia.tcv3.ttoop.ScentProgram

/** Test etiketleri. */
const val TAG_SETTINGS_HEADER = "settings_header"
const val TAG_SETTINGS_WARNING = "settings_warning"
const val TAG_SETTINGS_LOADING = "settings_loading"
const val TAG_SETTINGS_ERROR = "settings_error"
const val TAG_SETTINGS_MESSAGE = "settings_message"
const val TAG_SETTINGS_PROGRAM = "settings_program"
const val TAG_SETTINGS_ON_SECONDS = "settings_on_seconds"
const val TAG_SETTINGS_OFF_SECONDS = "settings_off_seconds"
/** Gün kutusunun etiketi bu önek ve gün sırasıdır (Pazartesi=0 … Pazar=6). */
const val TAG_SETTINGS_DAY = "settings_day_" // + index
const val TAG_SETTINGS_START_HOUR = "settings_start_hour"
const val TAG_SETTINGS_START_MIN = "settings_start_min"
const val TAG_SETTINGS_STOP_HOUR = "settings_stop_hour"
const val TAG_SETTINGS_STOP_MIN = "settings_stop_min"
/**
 * Present only while the view model flags the card's windows as diverged.
 */
const val TAG_SETTINGS_DIVERGED = "settings_diverged"
const val TAG_SETTINGS_SAVE = "settings_save"
const val TAG_SETTINGS_DISCARD = "settings_discard"
const val TAG_SETTINGS_REFRESH = "settings_refresh"
const val TAG_SETTINGS_CLOSE = "settings_close"
/**
 * The PIN tags exist only while state.needsPin keeps the dialog composed.
 */
const val TAG_SETTINGS_PIN_FIELD = "settings_pin_field"
const val TAG_SETTINGS_PIN_SUBMIT = "settings_pin_submit"
const val TAG_SETTINGS_PIN_CANCEL = "settings_pin_cancel"
const val TAG_SETTINGS_PIN_ERROR = "settings_pin_error"

/**
 * Bağlı kartın Ayar sayfası: cihaz kartı, koku programı taslağı, kaydet/vazgeç ve kilitli kartta PIN.
 *
 * Yalnız [vm]'in genel çağrılarını kullanır. [transportLabel] ve [topWarning] başlıkta gösterilir.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    transportLabel: String,
    topWarning: String?,
    onClose: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()

    // requestLiveStatus bir kayıt ya da kilit açma sürerken akışı yeniden başlatmaz; ikisi de
    // bittiğinde burada yeniden istenir.
    val busy = state.saving || state.unlocking
    var wasBusy by remember { mutableStateOf(false) }
    // Keyed on busy, so the effect runs once per change. Trace: when saving turns true, busy is
    // true and wasBusy is false, so nothing is requested; wasBusy then becomes true. When saving
    // turns false, busy is false and wasBusy is true, so requestLiveStatus runs once. If unlocking
    // begins in the same state update that ends saving, busy never drops and no request is made in
    // between. On the first composition both are false, so nothing is requested.
    LaunchedEffect(busy) {
        if (!busy && wasBusy) vm.requestLiveStatus()
        wasBusy = busy
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Ayarlar", style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = onClose, modifier = Modifier.testTag(TAG_SETTINGS_CLOSE)) { Text("Kapat") }
        }
        Text(
            transportLabel,
            modifier = Modifier.testTag(TAG_SETTINGS_HEADER),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        topWarning?.let {
            Text(
                it,
                modifier = Modifier.testTag(TAG_SETTINGS_WARNING),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Loading, error and message are read independently, so more than one of them can show at
        // once.
        if (state.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag(TAG_SETTINGS_LOADING))
        }
        state.error?.let {
            Text(it, modifier = Modifier.testTag(TAG_SETTINGS_ERROR), color = MaterialTheme.colorScheme.error)
        }
        state.message?.let {
            Text(it, modifier = Modifier.testTag(TAG_SETTINGS_MESSAGE), color = MaterialTheme.colorScheme.primary)
        }

        // Every device-card value comes from state; the only action the card gets is
        // vm::syncClock.
        DeviceCard(
            versions = state.versions,
            lastSyncedClock = state.lastSyncedClock,
            telemetry = state.telemetry,
            reportedClock = state.reportedClock,
            liveStatus = state.liveStatus,
            rssi = state.rssi,
            driftSeconds = state.clockDriftSeconds,
            syncing = state.syncingClock,
            onSyncClock = vm::syncClock,
        )

        // Taslak ancak program bir kez okunduktan sonra vardır.
        state.draft?.let { draft -> ProgramEditor(vm, draft, state.windowsDiverged) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Save and discard share one rule: enabled only when the draft is dirty and no save is
            // running. For example, right after an edit both are enabled, and both stay off for
            // the whole save.
            Button(
                onClick = vm::save,
                enabled = state.dirty && !state.saving,
                modifier = Modifier.testTag(TAG_SETTINGS_SAVE),
            ) { Text(if (state.saving) "Kaydediliyor…" else "Kaydet") }
            OutlinedButton(
                onClick = vm::discard,
                enabled = state.dirty && !state.saving,
                modifier = Modifier.testTag(TAG_SETTINGS_DISCARD),
            ) { Text("Vazgeç") }
            if (state.saving) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
        }
        // Rereading is blocked while a load or a save is running, so a reread never overlaps
        // either. It stays enabled during unlocking.
        TextButton(
            onClick = vm::refresh,
            enabled = !state.loading && !state.saving,
            modifier = Modifier.testTag(TAG_SETTINGS_REFRESH),
        ) { Text("Yeniden oku") }
    }

    // Composed after the scrolling Column, so the dialog sits over the page. It leaves composition
    // as soon as needsPin turns false.
    if (state.needsPin) PinDialog(vm, state.unlocking, state.pinError)
}

/** Taslak program: genel anahtar, süreler, günler ve günlük pencere. */
@Composable
private fun ProgramEditor(vm: SettingsViewModel, draft: ScentProgram, windowsDiverged: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Koku programı", style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Program açık", style = MaterialTheme.typography.bodyMedium)
            // The toggle never changes draft itself. It passes a copy lambda to vm.edit, and the
            // switch shows the new value once the next state arrives.
            Switch(
                checked = draft.programEnabled,
                onCheckedChange = { on -> vm.edit { it.copy(programEnabled = on) } },
                modifier = Modifier.testTag(TAG_SETTINGS_PROGRAM),
            )
        }
        // NumberField clamps both durations to 0..SettingsViewModel.MAX_SECONDS before the setter
        // is called.
        NumberField("Açık süre (sn)", draft.onSeconds, SettingsViewModel.MAX_SECONDS, TAG_SETTINGS_ON_SECONDS, onChange = vm::setOnSeconds)
        NumberField("Kapalı süre (sn)", draft.offSeconds, SettingsViewModel.MAX_SECONDS, TAG_SETTINGS_OFF_SECONDS, onChange = vm::setOffSeconds)

        Text("Günler", style = MaterialTheme.typography.titleSmall)
        // The loop index serves as both the dayEnabled index and the test-tag suffix, so
        // dayEnabled needs at least as many entries as DAY_NAMES. The first day's box gets
        // settings_day_0.
        ScentProgram.DAY_NAMES.forEachIndexed { day, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = draft.dayEnabled[day],
                    onCheckedChange = { vm.setDayEnabled(day, it) },
                    modifier = Modifier.testTag(TAG_SETTINGS_DAY + day),
                )
                Text(name, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Text("Günlük pencere", style = MaterialTheme.typography.titleSmall)
        // The draft holds a single window. Each field change goes through setWindow with a copy of
        // that window that alters one field.
        val w = draft.window
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Başlangıç", modifier = Modifier.width(80.dp))
            // Hours are clamped to 0..23 and minutes to 0..59, so typing 75 in a minute field
            // sends 59.
            NumberField("Saat", w.startHour, 23, TAG_SETTINGS_START_HOUR, Modifier.width(90.dp)) { h ->
                vm.setWindow { it.copy(startHour = h) }
            }
            NumberField("Dakika", w.startMin, 59, TAG_SETTINGS_START_MIN, Modifier.width(90.dp)) { m ->
                vm.setWindow { it.copy(startMin = m) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Bitiş", modifier = Modifier.width(80.dp))
            NumberField("Saat", w.stopHour, 23, TAG_SETTINGS_STOP_HOUR, Modifier.width(90.dp)) { h ->
                vm.setWindow { it.copy(stopHour = h) }
            }
            NumberField("Dakika", w.stopMin, 59, TAG_SETTINGS_STOP_MIN, Modifier.width(90.dp)) { m ->
                vm.setWindow { it.copy(stopMin = m) }
            }
        }
        // Shown when the view model reports that the card's days carry different windows, while
        // the draft holds only one.
        if (windowsDiverged) {
            Text(
                "Kartın günleri farklı pencereler taşıyor; kaydetmek tüm günlere tek pencere yazar.",
                modifier = Modifier.testTag(TAG_SETTINGS_DIVERGED),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Yalnız rakam kabul eden sayı alanı; değer 0..[max] aralığına kırpılıp [onChange]'e verilir.
 * Boş alan bir değer göndermez, taslaktaki değer yerinde kalır.
 */
@Composable
private fun NumberField(
    label: String,
    value: Int,
    max: Int,
    testTag: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onChange: (Int) -> Unit,
) {
    // Taslak değiştikçe (kırpma, vazgeç, yeniden okuma) metin taslaktan yeniden kurulur.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Each keystroke keeps only digits, parses them as a Long so long input does not overflow Int,
    // clamps to 0..max, and sends the result only if it differs from value. Example with max 23:
    // typing "3a0" leaves "30", which is sent as 23; the draft changes, remember(value) rebuilds
    // the text, and the field shows "23". Typing "05" when value is 5 sends nothing and keeps
    // "05". An empty field, or a number too large for a Long, parses to null and sends nothing.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed.filter { it.isDigit() }
            text.toLongOrNull()?.coerceIn(0, max.toLong())?.toInt()?.let { if (it != value) onChange(it) }
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier.testTag(testTag),
    )
}

/** Kilitli kart: PIN sorulur; kabul edilirse ViewModel kaydı yeniden dener. */
@Composable
private fun PinDialog(vm: SettingsViewModel, unlocking: Boolean, pinError: String?) {
    // Held inside the dialog, so the text survives a wrong PIN while the dialog stays up. It
    // starts empty each time needsPin brings the dialog back.
    var pin by remember { mutableStateOf("") }
    // Tapping outside and the cancel button both call dismissPin. Submit sends the raw text and
    // stays disabled while unlocking runs or the PIN is blank.
    AlertDialog(
        onDismissRequest = vm::dismissPin,
        title = { Text("Kart kilitli") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ayarları yazmak için cihazın PIN'ini girin.")
                // Masked and paired with a numeric password keyboard, but the text itself is not
                // filtered, so whatever characters are typed get sent.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.testTag(TAG_SETTINGS_PIN_FIELD),
                )
                pinError?.let {
                    Text(it, modifier = Modifier.testTag(TAG_SETTINGS_PIN_ERROR), color = MaterialTheme.colorScheme.error)
                }
                if (unlocking) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.submitPin(pin) },
                enabled = !unlocking && pin.isNotBlank(),
                modifier = Modifier.testTag(TAG_SETTINGS_PIN_SUBMIT),
            ) { Text("Kilidi aç") }
        },
        dismissButton = {
            TextButton(onClick = vm::dismissPin, modifier = Modifier.testTag(TAG_SETTINGS_PIN_CANCEL)) { Text("Vazgeç") }
        },
    )
}
