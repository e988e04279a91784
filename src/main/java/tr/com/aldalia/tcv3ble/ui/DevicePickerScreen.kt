/*
 * Shows a Compose screen that asks for Bluetooth scan permission, lists nearby scanned devices and
 * hands the tapped one back as a DeviceIdentity. The permission flag decides which device flow is
 * collected: the real BleScanner once permission is granted, an empty flow before that, or a
 * supplied override flow regardless of permission. A switch filters the collected list down to
 * devices that look like TCV3 units before rendering. Tapping a row builds the identity from the
 * device's MAC, and both cancel buttons just call onCancel.
 */
package tr.com.aldalia.tcv3ble.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3ble.ble.BleScanner
import tr.com.aldalia.tcv3ble.ble.ScannedDevice
import tr.com.aldalia.tcv3ble.permissions.BleReadiness

/** test tag'leri */
const val TAG_PICKER_GRANT = "picker_grant"
const val TAG_PICKER_CANCEL = "picker_cancel"
const val TAG_PICKER_FILTER = "picker_filter"
/**
 * Row tags are this prefix followed by the device MAC, so a test can target one specific device
 * row.
 */
const val TAG_PICKER_ROW = "picker_row_" // + mac

/**
 * BLE tarama izni ister, yakındaki cihazları listeler; seçilen cihazı [DeviceIdentity] olarak döner.
 *
 * [devicesOverride]: testlerde taramayı atlamak için sahte liste akışı verilir;
 * üretimde `null` → gerçek [BleScanner] kullanılır.
 */
@Composable
fun DevicePickerScreen(
    onSelected: (DeviceIdentity) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    devicesOverride: Flow<List<ScannedDevice>>? = null,
) {
    val context = LocalContext.current
    // Evaluated once per composition. An override counts as permitted so that tests skip the
    // permission prompt, and later changes only arrive through the launcher callback.
    var hasPermission by remember {
        mutableStateOf(devicesOverride != null || hasScanPermission(context))
    }
    /** "yalnızca TCV3" süzgeci — varsayılan açık. */
    var onlyTcv3 by remember { mutableStateOf(true) }
    // The flag becomes true only if every requested permission was granted; an empty result map
    // also yields true because all on no elements is true.
    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { granted -> hasPermission = granted.values.all { it } }

    // Remembered so one scanner instance survives recompositions instead of being rebuilt each
    // frame.
    val scanner = remember { BleScanner(context) }
    // Keyed on the permission flag so that granting permission swaps the empty flow for a live
    // scan; the override always wins when present.
    val flow = remember(hasPermission, devicesOverride) {
        devicesOverride ?: if (hasPermission) scanner.scan() else flowOf(emptyList())
    }
    // Collection runs only while the lifecycle is active and starts from an empty list until the
    // flow emits.
    val allDevices by flow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Süzgeç açıksa yalnızca olası TCV3 cihazları gösterilir
    val devices = allDevices.filter { !onlyTcv3 || it.looksLikeTcv3 }

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Cihaz seç", style = MaterialTheme.typography.headlineSmall)
        if (!hasPermission) {
            Text(
                "Yakındaki cihazları listelemek için Bluetooth tarama izni gerekiyor.",
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = { permissionLauncher.launch(scanPermissions()) },
                modifier = Modifier.testTag(TAG_PICKER_GRANT),
            ) { Text("İzin ver ve ara") }
            TextButton(onClick = onCancel) { Text("Vazgeç") }
        } else {
            // Süzgeç: yalnızca olası TCV3 cihazları.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Yalnızca olası TCV3 cihazları", style = MaterialTheme.typography.bodyMedium)
                Switch(
                    checked = onlyTcv3,
                    onCheckedChange = { onlyTcv3 = it },
                    modifier = Modifier.testTag(TAG_PICKER_FILTER),
                )
            }
            // The spinner appears whenever the filtered list is empty, including when devices were
            // found but none look like TCV3 while the switch is on.
            if (devices.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    Text("Aranıyor…")
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // MACs serve as item keys, so each MAC must appear at most once in the list;
                // stable keys keep rows in place as scan results update.
                items(devices, key = { it.mac }) { d -> DeviceRow(d, onSelected) }
            }
            TextButton(onClick = onCancel, modifier = Modifier.testTag(TAG_PICKER_CANCEL)) {
                Text("Vazgeç")
            }
        }
    }
}

@Composable
private fun DeviceRow(d: ScannedDevice, onSelected: (DeviceIdentity) -> Unit) {
    // The whole row is clickable and reports a DeviceIdentity whose raw value is "picker:" plus
    // the MAC.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onSelected(DeviceIdentity(mac = d.mac, raw = "picker:${d.mac}")) }
                .padding(vertical = 10.dp)
                .testTag(TAG_PICKER_ROW + d.mac),
    ) {
        // Devices without an advertised name show a placeholder instead of an empty line.
        Text(d.name ?: "(adsız)", style = MaterialTheme.typography.bodyLarge)
        // For example rssi -67 with the service advertised renders as MAC, then "-67 dBm", then
        // the TCV3 service marker, separated by dots.
        Text(
            "${d.mac} · ${d.rssi} dBm" + if (d.advertisesTcv3Service) " · TCV3 servisi" else "",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(Modifier.padding(top = 8.dp))
    }
}

/**
 * The same list feeds both the request and the check, so a granted request matches what
 * hasScanPermission tests.
 */
private fun scanPermissions(): Array<String> =
    BleReadiness.permissions().toTypedArray()

/**
 * True only when every permission in the list is granted; an empty list counts as granted.
 */
private fun hasScanPermission(context: Context): Boolean =
    scanPermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
