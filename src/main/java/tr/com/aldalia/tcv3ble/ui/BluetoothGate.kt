/*
 * Shows a blocking screen until Bluetooth Low Energy prerequisites are met: runtime permissions, a
 * Bluetooth adapter, Bluetooth switched on and location services on. Once nothing blocks, it
 * renders the wrapped content. Every readiness value is remembered under the `tick` counter.
 * Permission and enable-Bluetooth results, adapter-state and location-provider broadcasts, and
 * each ON_RESUME all increment it, so any of them makes system state be read again.
 * BleReadiness.firstBlocker picks the single blocker to show. The private helpers map that blocker
 * to a title, an explanation and a button that opens the matching system prompt or settings
 * screen.
 */
package tr.com.aldalia.tcv3ble.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import tr.com.aldalia.tcv3ble.permissions.BleReadiness

/**
 * Test tag on the blocker column, so it exists in the UI tree only while some blocker is shown.
 */
const val TAG_GATE = "ble_gate"

/** Aksiyonlu durumda koşulu çözecek birincil düğme. */
const val TAG_GATE_ACTION = "ble_gate_action"

/** "Demo modunda dene" düğmesi (yalnızca [BluetoothGate.onDemo] verilirse). */
const val TAG_GATE_DEMO = "ble_gate_demo"

/**
 * Bluetooth / izin ön koşullarını yöneten kapı.
 *
 * [enabled] false iken doğrudan içeriği gösterir.
 *
 * [onDemo] verilirse her engelleyicide altta yardımcı bir "demo modunda dene"
 * düğmesi gösterilir.
 */
@Composable
fun BluetoothGate(
    enabled: Boolean = true,
    onDemo: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Returns before any receiver, observer or permission prompt is set up, so a disabled gate
    // touches no system state.
    if (!enabled) { content(); return }

    val context = LocalContext.current
    // Null when no Activity is found among the context wrappers; deniedForever then stays false
    // whatever the prompt answers were.
    val activity = remember(context) { context.findActivity() }
    val permissions = remember { BleReadiness.permissions() }

    // Hem "izinler verildi" hem "Bluetooth/konum az önce açıldı" bu sayaç
    // artarak yeniden değerlendirme tetikler.
    var tick by remember { mutableIntStateOf(0) }
    // İzin istemi en az bir kez yanıtlandı mı.
    var asked by rememberSaveable { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Set no matter what the user chose; the real grant state is read again through the tick
        // bump.
        asked = true
        tick++
    }

    val enableBtLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The activity result code is ignored; re-reading adapter.isEnabled after the tick bump
        // decides whether Bluetooth counts as on.
        tick++
    }

    DisposableEffect(context) {
        val adapterReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                // The intent's action and extras are not inspected; any matching broadcast just
                // forces a full re-evaluation.
                tick++
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // Konum servisi açılıp kapandığında da yeniden değerlendir.
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        // NOT_EXPORTED still lets these system broadcasts through while blocking other apps from
        // sending to this receiver.
        ContextCompat.registerReceiver(context, adapterReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Errors from unregistering are swallowed, so disposing the gate cannot crash.
        onDispose { runCatching { context.unregisterReceiver(adapterReceiver) } }
    }

    // Ayarlardan geri dönüldüğünde (ör. izin değişikliği) yeniden değerlendir:
    // receiver'lar bunları yakalamıyor.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on tick, so the adapter is looked up again after every bump; null when the service or
    // adapter is missing.
    val adapter = remember(tick) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    val granted = remember(tick) {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
    // İstem yanıtlandıktan sonra hiçbir izin için gerekçe gösterilmiyorsa
    // ret kalıcı sayılır.
    val deniedForever = remember(tick, asked) {
        // Example: the user denies and chooses not to be asked again, so rationale is false for
        // every permission and this becomes true. Rationale is also false for granted permissions,
        // so this can be true while granted is true; firstBlocker receives both values.
        asked && activity != null &&
            permissions.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }
    val locationOn = remember(tick) { context.locationServicesEnabled() }

    // A null adapter gives both hasAdapter and bluetoothOn false; a null result means nothing
    // blocks and the content is shown.
    val blocker = BleReadiness.firstBlocker(
        permissionsGranted = granted,
        permissionsDeniedForever = deniedForever,
        hasAdapter = adapter != null,
        bluetoothOn = adapter?.isEnabled == true,
        locationServicesOn = locationOn
    )

    // İlk görünümde, henüz sorulmadıysa izin istemini bir kez aç.
    LaunchedEffect(Unit) {
        // Runs once when the gate enters composition, using the values of that moment. Because
        // asked is saveable, recreating the activity does not show the prompt again after it was
        // answered.
        if (!granted && !asked) permissionLauncher.launch(permissions.toTypedArray())
    }

    if (blocker != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(28.dp)
                .testTag(TAG_GATE),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = blockerTitle(blocker),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
            Text(
                text = blockerExplanation(blocker),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // Each blocker gets at most one primary action tagged TAG_GATE_ACTION; NO_ADAPTER gets
            // none because the user cannot fix it.
            when (blocker) {
                BleReadiness.Blocker.PERMISSION ->
                    Button(
                        onClick = {
                            permissionLauncher.launch(permissions.toTypedArray())
                        },
                        modifier = Modifier.testTag(TAG_GATE_ACTION)
                    ) { Text("İzin ver") }

                // The result is noticed through the ON_RESUME observer when the user comes back
                // from the app details screen.
                BleReadiness.Blocker.PERMISSION_DENIED_FOREVER ->
                    Button(
                        // İstem artık çıkmayacağı için ayarlara götürüyoruz.
                        onClick = { context.openAppSettings() },
                        modifier = Modifier.testTag(TAG_GATE_ACTION)
                    ) { Text("İzin ver") }

                // The system enable dialog returns through enableBtLauncher, and the adapter
                // broadcast also fires when the state changes.
                BleReadiness.Blocker.BLUETOOTH_OFF ->
                    Button(
                        onClick = {
                            enableBtLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        },
                        modifier = Modifier.testTag(TAG_GATE_ACTION)
                    ) { Text("Bluetooth'u aç") }

                // This screen has no result callback; the change is caught by the
                // providers-changed broadcast or by ON_RESUME on return.
                BleReadiness.Blocker.LOCATION_SERVICES_OFF ->
                    Button(
                        onClick = { context.startActivitySafely(Settings.ACTION_LOCATION_SOURCE_SETTINGS) },
                        modifier = Modifier.testTag(TAG_GATE_ACTION)
                    ) { Text("Konum ayarlarını aç") }

                BleReadiness.Blocker.NO_ADAPTER -> Unit
            }
            // The demo button is added under every blocker, including NO_ADAPTER, where it is the
            // only way forward.
            if (onDemo != null) {
                TextButton(onClick = onDemo, modifier = Modifier.testTag(TAG_GATE_DEMO)) {
                    Text("Demo modunda dene")
                }
            }
        }
    } else {
        content()
    }
}

/**
 * Both permission blockers share this title; only the explanation and the button's target differ.
 */
private fun blockerTitle(blocker: BleReadiness.Blocker): String = when (blocker) {
    BleReadiness.Blocker.PERMISSION,
    BleReadiness.Blocker.PERMISSION_DENIED_FOREVER -> "Bluetooth izni gerekiyor"
    BleReadiness.Blocker.BLUETOOTH_OFF -> "Bluetooth kapalı"
    BleReadiness.Blocker.LOCATION_SERVICES_OFF -> "Konum servisi kapalı"
    BleReadiness.Blocker.NO_ADAPTER -> "Bu cihazda Bluetooth yok"
}

private fun blockerExplanation(blocker: BleReadiness.Blocker): String = when (blocker) {
    BleReadiness.Blocker.PERMISSION ->
        "Koku kartına bağlanmak için Bluetooth izni veriliyor. Konum bilgisi kullanılmıyor."
    BleReadiness.Blocker.PERMISSION_DENIED_FOREVER ->
        "İzin kalıcı olarak reddedilmiş. Uygulama ayarlarından “İzinler → Yakındaki cihazlar” açılırsa kart bulunabilir."
    BleReadiness.Blocker.BLUETOOTH_OFF ->
        "Kart Bluetooth üzerinden yapılandırılıyor. Bluetooth kapalıyken hiçbir cihaz görünmez."
    BleReadiness.Blocker.LOCATION_SERVICES_OFF ->
        "Android’in bu sürümünde Bluetooth taraması, konum servisi kapalıyken hiç sonuç döndürmez. Konumunuz kullanılmaz, yalnızca tarama için gerekir."
    BleReadiness.Blocker.NO_ADAPTER ->
        "Koku kartı yalnızca Bluetooth ile yapılandırılabiliyor."
}

/**
 * Unwraps one layer per call through baseContext. A theme wrapper around an Activity resolves to
 * that Activity, while a chain that ends in a context that is neither an Activity nor a wrapper
 * gives null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Reports false when no LocationManager is available, which shows up as the location blocker if
 * firstBlocker needs it.
 */
private fun Context.locationServicesEnabled(): Boolean {
    val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    // From API 28 a single system switch is read; before that, either the GPS or the network
    // provider being on counts as enabled.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        manager.isLocationEnabled
    } else {
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}

/**
 * Uygulamanın ayrıntılar (izin) ekranını açar.
 */
private fun Context.openAppSettings() = startActivitySafely(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.fromParts("package", packageName, null)
)

/**
 * Verilen eylemle yeni bir görev içinde etkinlik başlatır; başlatılamazsa
 * hatayı sessizce yok sayar.
 */
private fun Context.startActivitySafely(action: String, uri: Uri? = null) {
    // NEW_TASK lets the launch work even when the context is not an Activity. A failure such as a
    // missing settings screen is swallowed, and the gate stays as it is.
    val intent = Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { startActivity(intent) }
}
