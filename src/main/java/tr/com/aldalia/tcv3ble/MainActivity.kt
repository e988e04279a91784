/*
 * A single Compose state machine runs the whole app: AppRoot holds one AppStep, and each branch of
 * its when draws a screen whose callbacks replace that step. Connecting runs
 * Tcv3ConnectionManager.connect in an effect and turns the result into Ready or Failed. Ready
 * builds a SettingsViewModel per client and, when a BLE link exists, polls its RSSI and watches
 * its disconnected flow. When the link drops, Ready closes the client and link and moves to
 * Dropped. demoStep builds a Ready around a simulated device with no link, which also turns off
 * the Bluetooth gate.
 */
package tr.com.aldalia.tcv3ble

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3.ttoop.DeviceReportedIdentity
import tr.com.aldalia.tcv3.ttoop.DeviceTelemetry
import tr.com.aldalia.tcv3.ttoop.SimulatedTcv3Device
import tr.com.aldalia.tcv3.ttoop.Tcv3Client
import tr.com.aldalia.tcv3ble.ble.BleTcv3Link
import tr.com.aldalia.tcv3ble.ble.Tcv3ConnectionManager
import tr.com.aldalia.tcv3ble.ui.BluetoothGate
import tr.com.aldalia.tcv3ble.ui.DevicePickerScreen
import tr.com.aldalia.tcv3ble.ui.ScanScreen
import tr.com.aldalia.tcv3ble.ui.settings.SettingsScreen
import tr.com.aldalia.tcv3ble.ui.settings.SettingsViewModel
import tr.com.aldalia.tcv3ble.ui.theme.Tcv3Theme
import tr.com.aldalia.tcv3ble.update.UpdateBanner

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All navigation lives in AppRoot's step state, so the activity only installs the theme
        // and that root composable.
        setContent { Tcv3Theme { AppRoot() } }
    }
}

/**
 * Tek Activity akışı:
 *  1) Tara ([ScanScreen]) → seçilen karta bağlanılır.
 *  2) Cihaz listesi ([DevicePickerScreen]) → seçilen karta bağlanılır.
 *  3) Bağlandıktan sonra ayarlar ekranı açılır; gerçek hatta BLE sinyal
 *     seviyesi canlı gösterilir.
 *  4) Bağlantı düşerse Dropped ekranı çıkar:
 *     aynı karta tekrar bağlanılabilir ya da tarama ekranına dönülür.
 *  SİMÜLATÖR: tarama ekranından sanal kart ile demo açılabilir.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // The step is kept with remember, not rememberSaveable, so recreating the activity starts the
    // flow again at Scanning.
    var step by remember { mutableStateOf<AppStep>(AppStep.Scanning) }

    // Demo (simülatör) Bluetooth kapısı gerektirmez; gerçek cihaz aramaları
    // gerektirir.
    val demoMode = (step as? AppStep.Ready)?.link == null && step is AppStep.Ready

    Column(modifier = Modifier.fillMaxSize()) {
        UpdateBanner()
        // The gate is disabled only while the step is a Ready without a link, which is the shape
        // demoStep produces; a running demo therefore keeps working when Bluetooth is off. The
        // gate's own onDemo lets the user jump straight into the demo.
        BluetoothGate(enabled = !demoMode, onDemo = { step = demoStep() }) {
        when (val current = step) {
            is AppStep.Scanning -> ScanScreen(
                onPick = { identity -> step = AppStep.Connecting(identity) },
                onDemo = { step = demoStep() },
                onBrowseSaved = { step = AppStep.Browsing },
            )

            is AppStep.Browsing -> DevicePickerScreen(
                onSelected = { identity -> step = AppStep.Connecting(identity) },
                onCancel = { step = AppStep.Scanning },
            )

            is AppStep.Connecting -> {
                // The effect is keyed on the identity and lives only while the Connecting branch
                // is composed. Leaving that branch cancels a connect in progress, and re-entering
                // it through a retry starts a fresh attempt.
                LaunchedEffect(current.identity) {
                    // A new manager is made for each attempt and is local to the effect; only the
                    // client and link it returns are carried forward, inside Ready.
                    val manager = Tcv3ConnectionManager(context)
                    // The label prefers the serial, then the name. listOfNotNull drops a null, so
                    // with neither value the label is only "bağlantı: <via>"; with just a name
                    // such as "Kart" it is "Kart · bağlantı: <via>".
                    when (val r = manager.connect(current.identity)) {
                        is Tcv3ConnectionManager.Result.Connected -> step = AppStep.Ready(
                            r.client,
                            // Seri varsa seri, yoksa ad; ardından bağlantı yolu.
                            label = listOfNotNull(
                                current.identity.serial ?: current.identity.name,
                                "bağlantı: ${r.via}",
                            ).joinToString(" · "),
                            warning = r.identity.warning,
                            link = r.link,        // RSSI için açık kalsın
                            identity = current.identity,
                        )
                        is Tcv3ConnectionManager.Result.Failed ->
                            step = AppStep.Failed(current.identity, r.reason)
                    }
                }
                // The progress text falls back from serial to name to MAC, so it always shows some
                // handle for the card.
                Centered {
                    CircularProgressIndicator()
                    Text(
                        "Bağlanılıyor: ${current.identity.serial ?: current.identity.name ?: current.identity.mac}",
                        modifier = Modifier.padding(top = 16.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            is AppStep.Ready -> {
                // Kopma dinleyicisi: bağlantı düşerse hat kapatılır → Dropped ekranı.
                val link = current.link
                // Both link-dependent blocks are guarded on the link, so a demo Ready gets neither
                // drop detection nor RSSI polling.
                if (link != null) {
                    val koptu by link.disconnected.collectAsStateWithLifecycle()
                    // The effect re-runs whenever the flag changes but acts only on true. It
                    // closes the client before the link and keeps the identity in Dropped, so
                    // "Tekrar bağlan" can reconnect to the same card.
                    LaunchedEffect(koptu) {
                        if (koptu) {
                            current.client.close()
                            link.close()
                            step = AppStep.Dropped(current.identity)
                        }
                    }
                }
                // Client başına ayrı ViewModel: key olmadan demo ile gerçek
                // cihaz ViewModel'i karışabilirdi.
                val vm: SettingsViewModel = viewModel(
                    key = current.client.toString(),
                    factory = SettingsViewModel.factory(current.client),
                )
                // Canlı sinyal seviyesi: 2.5 s'de bir okunur ve bu VM
                // üzerinden ekrana akar.
                if (link != null) {
                    // The loop runs until the Ready branch leaves composition or the link changes;
                    // either one cancels the coroutine at delay. A reading is requested every 2500
                    // ms.
                    LaunchedEffect(link) {
                        while (true) {
                            link.pollRssi()
                            delay(2500)
                        }
                    }
                    val rssi by link.rssi.collectAsStateWithLifecycle()
                    // Each new RSSI value, including the first one collected, is pushed into the
                    // view model that feeds the settings screen.
                    LaunchedEffect(rssi) { vm.updateRssi(rssi) }
                }
                // Closing stops the live status first, then closes the client and, if there is
                // one, the BLE link before returning to Scanning. The demo has no link, so that
                // last close is skipped.
                SettingsScreen(
                    vm = vm,
                    transportLabel = current.label,
                    topWarning = current.warning,
                    onClose = {
                        vm.stopLiveStatus()
                        current.client.close()
                        current.link?.close() // aktif BLE hattını kes
                        step = AppStep.Scanning
                    },
                )
            }

            is AppStep.Dropped -> Centered {
                Text(
                    "Bağlantı koptu",
                    modifier = Modifier.testTag("connection_dropped"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "Cihazla bağlantı kesildi. Kart menzilde ve açık mı?",
                    modifier = Modifier.padding(top = 8.dp),
                    textAlign = TextAlign.Center,
                )
                // The reconnect button appears only when Dropped carries an identity; otherwise
                // the user can only pick another card.
                current.identity?.let { id ->
                    Button(
                        onClick = { step = AppStep.Connecting(id) },
                        modifier = Modifier.padding(top = 16.dp),
                    ) { Text("Tekrar bağlan") }
                }
                OutlinedButton(onClick = { step = AppStep.Scanning }) { Text("Başka kart") }
            }

            is AppStep.Failed -> Centered {
                Text(
                    "Bağlanılamadı",
                    modifier = Modifier.testTag("connect_failed"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(current.reason, modifier = Modifier.padding(top = 8.dp), textAlign = TextAlign.Center)
                // Retrying puts the same identity back into Connecting, which composes that branch
                // again and starts a new connect effect.
                Button(
                    onClick = { step = AppStep.Connecting(current.identity) },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text("Tekrar dene") }
                OutlinedButton(onClick = { step = AppStep.Scanning }) { Text("Başka kart") }
            }
        }
        }
    }
}

/** Simüle kartla demo adımı. */
private fun demoStep(): AppStep.Ready {
    // The simulated card starts in the SCENTING phase with 12 × 60 + 34 = 754 seconds remaining,
    // so the demo opens on a running device.
    val device = SimulatedTcv3Device().apply {
        // Sanal kart demo için çalışır durumda açılır.
        phase = DeviceTelemetry.Phase.SCENTING
        remainingSeconds = 12 * 60 + 34
    }
    // Kimlik olarak sanal kartın kendi serisi okunur.
    return AppStep.Ready(
        Tcv3Client(
            link = device,
            identityReader = { client -> DeviceReportedIdentity(client.readSerial()) },
        ),
        "DEMO — simüle kart (gerçek TCV3 değil)",
    )
}

/**
 * Fills the screen with 24 dp padding and stacks its content centred, 8 dp apart, on top of any
 * per-item padding.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = { content() },
        )
    }
}
