/*
 * Renders a Compose settings card for one device from values the caller passes in. It shows
 * version rows, a current-state section, a signal-quality row, the last synced clock, a drift
 * warning and a clock-sync button. The state section takes its data from the first non-null of
 * liveStatus and telemetry, or shows only reportedClock when both are null. rssiLevel turns dBm
 * into a 0–4 level that sets the filled bars in SignalBars, the word from rssiWord and the colour.
 * The card keeps no state of its own, so the caller must clear syncing to re-enable the button.
 */
package tr.com.aldalia.tcv3ble.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import tr.com.aldalia.tcv3.ttoop.DeviceClock
import tr.com.aldalia.tcv3.ttoop.DeviceStatus
import tr.com.aldalia.tcv3.ttoop.DeviceTelemetry
import tr.com.aldalia.tcv3.ttoop.DeviceVersions

/** Bu eşiğin üstündeki saat farkında kart bir uyarı gösterir. */
private const val DRIFT_WARN_SECONDS = 60L

/** Test etiketleri. */
const val TAG_SYNC_CLOCK = "device_sync_clock"
/**
 * Some tags are reused across the mutually exclusive state branches, so a test finds at most one
 * node for each tag.
 */
const val TAG_DEVICE_CLOCK = "device_clock"
const val TAG_CLOCK_SYNCED = "device_clock_synced"
const val TAG_DRIFT = "device_drift"
const val TAG_HW_VERSION = "device_hw_version"
const val TAG_SW_VERSION = "device_sw_version"
const val TAG_PHASE = "device_phase"
const val TAG_REMAINING = "device_remaining"
const val TAG_LIVE = "device_live"
const val TAG_OUTPUT = "device_output"
const val TAG_READBACK_NOTE = "device_readback_note"
const val TAG_RSSI = "device_rssi"
const val TAG_RSSI_BARS = "device_rssi_bars"

/** dBm değerini 0–4 arası bağlantı seviyesine çevirir. */
fun rssiLevel(dbm: Int): Int = when {
    // Thresholds are checked from top to bottom and the first match wins. For example, -70 fails
    // -67 but passes -80, giving 2; anything above -55, including positive values, gives 4.
    dbm >= -55 -> 4
    dbm >= -67 -> 3
    dbm >= -80 -> 2
    dbm >= -90 -> 1
    else -> 0
}

/**
 * Any level other than 1–4, including 0 and out-of-range values, falls to the weakest word.
 */
fun rssiWord(level: Int): String = when (level) {
    4 -> "Çok iyi"
    3 -> "İyi"
    2 -> "Orta"
    1 -> "Zayıf"
    else -> "Çok zayıf"
}

/**
 * Cihaz kartı: sürüm bilgileri, cihaz durumu, bağlantı kalitesi ve saat ayarı.
 *
 * [lastSyncedClock]: son ayarlanan saat. [reportedClock]: kartın kendisinin bildirdiği saat.
 */
@Composable
fun DeviceCard(
    versions: DeviceVersions?,
    lastSyncedClock: DeviceClock?,
    telemetry: DeviceTelemetry?,
    reportedClock: DeviceClock?,
    liveStatus: DeviceStatus?,
    rssi: Int?,
    /** Cihaz − telefon saat farkı (sn); |fark| eşiğin üstündeyse uyarı gösterilir. */
    driftSeconds: Long?,
    syncing: Boolean,
    onSyncClock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Cihaz", style = MaterialTheme.typography.titleMedium)

        // Sürüm bilgisi yoksa canlı durumdaki firmware sürümüne düşülür.
        InfoRow("Yazılım sürümü", versions?.software ?: liveStatus?.firmwareVersion ?: "—", TAG_SW_VERSION)
        // Hardware has no fallback source, so it shows a dash whenever versions or its hardware
        // field is null.
        InfoRow("Donanım sürümü", versions?.hardware ?: "—", TAG_HW_VERSION)

        // Canlı durum varsa öncelikli; yoksa telemetri, o da yoksa yalnız bildirilen saat.
        if (liveStatus != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("● ", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Canlı",
                    modifier = Modifier.testTag(TAG_LIVE),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            InfoRow("Durum", liveStatus.describe(), TAG_PHASE)
            InfoRow("Fazın bitimine", liveStatus.formatRemaining(), TAG_REMAINING)
            // The clock row after this uses the separately reported clock before the status's own
            // clockText, and it is skipped when both are null.
            InfoRow("Çıkış (röle)", if (liveStatus.outputOn) "Açık" else "Kapalı", TAG_OUTPUT)
            (reportedClock?.format() ?: liveStatus.clockText)?.let { InfoRow("Cihaz saati", it, TAG_DEVICE_CLOCK) }
        } else if (telemetry != null) {
            // The telemetry branch has no output row, and its clock comes from the telemetry
            // itself, so reportedClock is ignored here.
            InfoRow("Durum", telemetry.phase.label, TAG_PHASE)
            InfoRow("Fazın bitimine", telemetry.formatRemaining(), TAG_REMAINING)
            telemetry.clock?.let { InfoRow("Cihaz saati", it.format(), TAG_DEVICE_CLOCK) }
        } else if (reportedClock != null) {
            // Only the clock is known, so the note below the button says that phase and remaining
            // time are not reported.
            InfoRow("Cihaz saati", reportedClock.format(), TAG_DEVICE_CLOCK)
        }

        // Bağlantı kalitesi: çubuklar + kelime + dBm; renk seviyeye göre.
        rssi?.let { dbm ->
            val level = rssiLevel(dbm)
            // Levels 3–4 use primary, 2 uses secondary, and 0–1 use error; for example, -85 dBm
            // gives level 1 and is drawn in the error colour.
            val qColor = when {
                level >= 3 -> MaterialTheme.colorScheme.primary
                level == 2 -> MaterialTheme.colorScheme.secondary
                else -> MaterialTheme.colorScheme.error
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Bağlantı", style = MaterialTheme.typography.bodyMedium)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Bars with an index below level are filled, so level 0 draws all four in the
                    // inactive colour.
                    SignalBars(level, qColor, Modifier.testTag(TAG_RSSI_BARS))
                    Text(
                        rssiWord(level),
                        modifier = Modifier.testTag(TAG_RSSI),
                        color = qColor,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The raw dBm value sits next to the word, so the exact reading is visible
                    // within a level band.
                    Text(
                        "($dbm dBm)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // Son ayarlanan saat.
        lastSyncedClock?.let { InfoRow("Saat ayarlandı", it.format(), TAG_CLOCK_SYNCED) }

        // Saat farkı eşiği aşarsa uyarı gösterilir; altında kart susar.
        val warnDrift = driftSeconds?.takeIf { abs(it) >= DRIFT_WARN_SECONDS }
        // warnDrift is null when the drift is unknown or under 60 seconds either way; exactly 60
        // seconds already warns.
        warnDrift?.let { drift ->
            val abs = abs(drift)
            // The sign follows the parameter's "device minus phone" meaning: positive means the
            // device is ahead. For example, -125 becomes 2 min 5 s behind.
            val taraf = if (drift > 0) "ileride" else "geride"
            Text(
                "Cihaz saati telefondan ${abs / 60} dk ${abs % 60} sn $taraf.",
                modifier = Modifier.testTag(TAG_DRIFT),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A disabled Button does not invoke onClick, so taps while syncing start no second
            // sync.
            Button(
                onClick = onSyncClock,
                enabled = !syncing,
                modifier = Modifier.testTag(TAG_SYNC_CLOCK),
            ) {
                Text(if (syncing) "Ayarlanıyor…" else "Saati telefondan ayarla")
            }
            if (syncing) {
                // The spinner appears only while syncing and disappears once the caller sets
                // syncing back to false.
                CircularProgressIndicator(modifier = Modifier.padding(4.dp))
            }
        }

        // Canlı durum ya da telemetri yoksa neyin bildirilmediğine dair not.
        if (liveStatus == null && telemetry == null) {
            // The message depends on reportedClock. With a clock present, this firmware sends the
            // time but not the phase or remaining time; without one, the clock has not arrived
            // yet.
            Text(
                text = if (reportedClock != null)
                    "Kokulandırma durumu ve kalan süre bu firmware sürümünde bildirilmiyor."
                else
                    "Cihaz saati henüz bildirilmedi — kart bu bilgiyi aralıklarla gönderir, birkaç dakika sürebilir.",
                modifier = Modifier.testTag(TAG_READBACK_NOTE),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The divider is always drawn last to separate this card from the content that follows.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun InfoRow(label: String, value: String, testTag: String) {
    // SpaceBetween pushes the value to the right edge; only the value carries the test tag, so
    // tests read the value text, not the label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            modifier = Modifier.testTag(testTag),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** 4 yükselen çubuk; seviyeye kadar dolu. */
@Composable
private fun SignalBars(level: Int, color: Color, modifier: Modifier = Modifier) {
    // Unfilled bars use the variant text colour at 30% alpha so that all four slots stay visible.
    val inactive = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    Canvas(modifier = modifier.size(width = 22.dp, height = 16.dp)) {
        val barCount = 4
        // The gap is 12% of the width, and each bar gets an equal share of what remains after
        // three gaps. At 22dp wide, gap ≈ 2.64dp and bar ≈ 3.52dp.
        val gap = size.width * 0.12f
        val barW = (size.width - gap * (barCount - 1)) / barCount
        for (i in 0 until barCount) {
            // 0.65f * i is a Float before the division by 3, so the division is not integer
            // division. Heights rise linearly from 35% to 100%; at 16dp they are about 5.6, 9.1,
            // 12.5 and 16dp.
            val h = size.height * (0.35f + 0.65f * i / (barCount - 1))
            drawRect(
                color = if (i < level) color else inactive,
                topLeft = Offset(x = i * (barW + gap), y = size.height - h),
                size = Size(width = barW, height = h),
            )
        }
    }
}
