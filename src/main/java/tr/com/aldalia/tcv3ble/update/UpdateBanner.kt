/*
 * Shows an update prompt driven by one remembered UpdateState. A one-time effect fetches the
 * manifest and, when it is newer than the installed version code, moves the state from Idle to
 * Available. Both action buttons call startUpdate, whose coroutine writes the same MutableState,
 * moving it to Working and then to Failed (carrying the manifest for a retry) or leaving it on the
 * install label once the installer is handed the file. Each of those writes recomposes the banner.
 * A separate local dismissed flag hides non-mandatory cases without changing that state.
 */
package tr.com.aldalia.tcv3ble.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * In-app update banner. Shows ONLY when [UpdateService] finds a newer
 * version; composes to nothing when up-to-date or when no manifest is found.
 *
 * Two postures:
 *  - opsiyonel (minVersionCode not reached): "Yeni sürüm var" + dismissible
 *    banner; stays hidden for as long as this composition lives once dismissed.
 *  - zorunlu (installed < minVersionCode): "Bu sürüm artık desteklenmiyor"
 *    + an update CTA that a dismiss cannot close.
 */

const val TAG_UPDATE_BANNER = "update_banner"
/**
 * The same tag is put on both the "Güncelle" and "Tekrar dene" buttons, so a test finds the action
 * in both the Available and the Failed posture.
 */
const val TAG_UPDATE_ACTION = "update_action"

@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the fetch, download and install calls share one UpdateService across
    // recompositions.
    val service = remember { UpdateService(context) }

    // Kept as a MutableState object rather than a delegated var so it can be handed to startUpdate
    // and written from its coroutine.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    var dismissed by remember { mutableStateOf(false) }
    // Installed version code of this build.
    val installed = remember {
        // Read once per composition; the Long version code is narrowed with toInt for the
        // comparisons against the manifest below.
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    }

    // Keyed on Unit, so the fetch runs once when the banner enters composition and not on
    // recomposition; a null manifest or one that is not newer leaves the state Idle.
    LaunchedEffect(Unit) {
        val found = service.fetchManifest() ?: return@LaunchedEffect
        if (found.isNewerThan(installed)) {
            state.value = UpdateState.Available(found, found.isMandatoryFor(installed))
        }
    }

    val s = state.value
    if (s is UpdateState.Idle) return
    // Working and Failed both give null here, so once the flag is set they stay hidden too; only
    // an Available mandatory update is drawn despite it.
    val available = s as? UpdateState.Available
    // Optional updates are dismissible; mandatory ones are not.
    if (dismissed && (available == null || !available.mandatory)) return

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TAG_UPDATE_BANNER),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            when (s) {
                is UpdateState.Available -> {
                    Text(
                        text = if (s.mandatory) {
                            "Bu sürüm artık desteklenmiyor — " +
                                "${s.manifest.versionName} sürümüne güncelleyin."
                        } else {
                            "Yeni sürüm var: ${s.manifest.versionName}"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (!s.mandatory) {
                            TextButton(onClick = { dismissed = true }) { Text("Kapat") }
                        }
                        // Passes the manifest already found, so startUpdate downloads exactly what
                        // the banner announced.
                        TextButton(
                            onClick = {
                                startUpdate(scope, service, context, state, s.manifest)
                            },
                            modifier = Modifier.testTag(TAG_UPDATE_ACTION),
                        ) { Text("Güncelle") }
                    }
                }
                is UpdateState.Working -> {
                    // The label comes from startUpdate: first the download text, then the install
                    // text; with no progress value the indicator is indeterminate, and no buttons
                    // are shown, which blocks a second tap meanwhile.
                    Text(text = s.label, style = MaterialTheme.typography.bodyMedium)
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                }
                is UpdateState.Failed -> {
                    Text(text = s.reason, style = MaterialTheme.typography.bodyMedium)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // As in Available, a failed mandatory update offers no dismiss.
                        if (!s.manifest.isMandatoryFor(installed)) {
                            TextButton(onClick = { dismissed = true }) { Text("Vazgeç") }
                        }
                        // A retry reruns all of startUpdate, including the install-permission
                        // check, not just the failed step.
                        TextButton(
                            onClick = {
                                startUpdate(scope, service, context, state, s.manifest)
                            },
                            modifier = Modifier.testTag(TAG_UPDATE_ACTION),
                        ) { Text("Tekrar dene") }
                    }
                }
            }
        }
    }
}

/**
 * Download + hand off to the installer. Without the "install unknown apps"
 * grant this routes the user to that settings page instead of failing
 * silently.
 */
private fun startUpdate(
    scope: CoroutineScope,
    service: UpdateService,
    context: Context,
    state: MutableState<UpdateState>,
    m: UpdateManifest,
) {
    // rememberCoroutineScope ties this coroutine to the banner, so it is cancelled if the banner
    // leaves composition.
    scope.launch {
        // The state is left as it is here, so the banner keeps its Available or Failed buttons and
        // the user can tap again after returning from settings.
        if (!service.canInstallPackages()) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the composition's context is not guaranteed
            // to be an Activity.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return@launch
        }
        state.value = UpdateState.Working("İndiriliyor…")
        val apk = service.download(m)
        // A null download becomes Failed carrying the manifest, which is what the retry button
        // reads.
        if (apk == null) {
            state.value = UpdateState.Failed("Güncelleme indirilemedi.", m)
            return@launch
        }
        state.value = UpdateState.Working("Kurulum başlatılıyor…")
        // Only exceptions move the state to Failed; on success it stays Working with the install
        // label while the system installer takes over.
        runCatching { service.install(apk) }
            .onFailure { state.value = UpdateState.Failed("Kurulum başlatılamadı.", m) }
    }
}
