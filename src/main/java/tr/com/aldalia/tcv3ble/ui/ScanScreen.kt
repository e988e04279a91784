/*
 * Lets the user pick a card by scanning its QR code, with manual entry, the saved-device list and
 * a demo always on offer. ScanScreen checks for a camera and the camera permission and then shows
 * either a status text or CameraPreview. CameraPreview binds a CameraX preview and an analysis use
 * case, builds the barcode scanner and QrImageAnalyzer, hands the analyzer up, and posts every
 * outcome to the main thread. Identified outcomes go straight to onPick. Any other QR text is
 * shown with a rescan button that calls resume on the stored analyzer.
 */
package tr.com.aldalia.tcv3ble.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3ble.qr.QrImageAnalyzer
import tr.com.aldalia.tcv3ble.qr.ScanOutcome
import tr.com.aldalia.tcv3ble.qr.Tcv3BarcodeScanner

/** Test etiketleri. */
const val TAG_SCAN_CAMERA_STATUS = "scan_camera_status"
/** Tanınmayan QR'ın metni ve "tekrar tara" düğmesi. */
const val TAG_SCAN_UNRECOGNIZED = "scan_unrecognized"
const val TAG_SCAN_RESCAN = "scan_rescan"
const val TAG_SCAN_MANUAL = "scan_manual"
const val TAG_SCAN_BROWSE = "scan_browse"
const val TAG_SCAN_DEMO = "scan_demo"

/**
 * Akışın ilk ekranı: kartın QR kodu kamerayla okunur ([QrImageAnalyzer]); tanınan
 * kimlik [onPick]'e gider. Kamera yoksa, izin verilmezse ya da kamera açılamazsa
 * bunu söyler; elle giriş ([ManualEntryDialog]), cihaz listesi ([onBrowseSaved]) ve
 * demo ([onDemo]) her durumda açık kalır.
 */
@Composable
fun ScanScreen(
    onPick: (DeviceIdentity) -> Unit,
    onDemo: () -> Unit,
    onBrowseSaved: () -> Unit,
) {
    val context = LocalContext.current
    // FEATURE_CAMERA_ANY also counts front and external cameras, but CameraPreview binds only the
    // back camera. On a device without one the bind throws, and the screen ends up showing the
    // cameraFailed message.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Read once, when first composed. After that only the permission launcher's result changes it,
    // so a denial leaves the status text and its button in place.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // İzin yalnızca kamerası olan cihazda ve ekran ilk açıldığında kendiliğinden sorulur.
    LaunchedEffect(Unit) {
        if (hasCamera && !granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // CameraPreview sets this when getting the provider or binding fails. Nothing here clears it,
    // so once it is true the preview is not composed again while this screen stays in composition.
    var cameraFailed by remember { mutableStateOf(false) }
    /** Bağlı kameranın analizcisi; "tekrar tara" onu yeniden kurar. */
    var analyzer by remember { mutableStateOf<QrImageAnalyzer?>(null) }
    /** Son okunan ama kart kimliği taşımayan QR metni. */
    var unrecognized by remember { mutableStateOf<String?>(null) }
    var manualOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Kartın QR kodunu tara", style = MaterialTheme.typography.headlineSmall)
        // The order is fixed: no camera first, then a missing permission, then a failed start. For
        // example, a phone with a camera but no permission shows the permission text and its
        // button. The status is null, and the preview is composed, only when all three checks
        // pass.
        val status = when {
            !hasCamera -> "Kamera bulunamadı. Kartı elle girin ya da cihaz listesinden seçin."
            !granted -> "QR okumak için kamera izni gerekiyor."
            cameraFailed -> "Kamera başlatılamadı. Kartı elle girin ya da cihaz listesinden seçin."
            else -> null
        }
        if (status != null) {
            Text(status, modifier = Modifier.testTag(TAG_SCAN_CAMERA_STATUS))
            if (hasCamera && !granted) {
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text("Kamera izni ver")
                }
            }
        } else {
            // weight(1f) gives the preview whatever height is left in the Column, so the text and
            // buttons below stay on screen. onResult arrives on the main thread; an identified
            // card leaves through onPick, and any other QR text is kept in unrecognized.
            CameraPreview(
                modifier = Modifier.fillMaxWidth().weight(1f),
                onAnalyzer = { analyzer = it },
                onFailed = { cameraFailed = true },
                onResult = { outcome ->
                    when (outcome) {
                        is ScanOutcome.Identified -> onPick(outcome.identity)
                        is ScanOutcome.Unrecognized -> unrecognized = outcome.rawText
                    }
                },
            )
        }
        unrecognized?.let { text ->
            Text(
                "Tanınmayan QR: $text",
                modifier = Modifier.testTag(TAG_SCAN_UNRECOGNIZED),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Clears the text first, then resumes the analyzer. If no analyzer has been handed up
            // yet, only the text is cleared.
            Button(
                onClick = {
                    unrecognized = null
                    analyzer?.resume()
                },
                modifier = Modifier.testTag(TAG_SCAN_RESCAN),
            ) { Text("Tekrar tara") }
        }
        Button(onClick = { manualOpen = true }, modifier = Modifier.testTag(TAG_SCAN_MANUAL)) {
            Text("Elle gir")
        }
        OutlinedButton(onClick = onBrowseSaved, modifier = Modifier.testTag(TAG_SCAN_BROWSE)) {
            Text("Cihaz listesi")
        }
        TextButton(onClick = onDemo, modifier = Modifier.testTag(TAG_SCAN_DEMO)) {
            Text("Demo (simüle kart)")
        }
    }

    if (manualOpen) {
        ManualEntryDialog(
            onDismiss = { manualOpen = false },
            onSubmit = { identity ->
                manualOpen = false
                onPick(identity)
            },
        )
    }
}

/**
 * CameraX önizlemesi ve QR analizi. Analizci (ve ML Kit istemcisi) ancak kamera
 * bağlandıktan sonra kurulur; bağlanamazsa [onFailed] çağrılır. Sonuçlar analiz
 * iş parçacığından ana iş parçacığına taşınarak [onResult]'a verilir.
 */
@Composable
private fun CameraPreview(
    modifier: Modifier,
    onAnalyzer: (QrImageAnalyzer) -> Unit,
    onFailed: () -> Unit,
    onResult: (ScanOutcome) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember(context) { PreviewView(context) }
    // The effect outlives recompositions, so it must read the latest callbacks.
    val currentOnAnalyzer by rememberUpdatedState(onAnalyzer)
    val currentOnFailed by rememberUpdatedState(onFailed)
    val currentOnResult by rememberUpdatedState(onResult)

    AndroidView(factory = { previewView }, modifier = modifier)

    // Keyed on the lifecycle owner. A new owner disposes this binding and runs the setup again
    // against that owner.
    DisposableEffect(lifecycleOwner) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val analysisExecutor = Executors.newSingleThreadExecutor()
        // Plain locals captured by both the listener and onDispose. disposed stops a provider
        // listener or a posted result that arrives after the effect is gone.
        var disposed = false
        var provider: ProcessCameraProvider? = null
        var scanner: AutoCloseable? = null

        runCatching {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // If the effect was disposed before the provider arrived, nothing is bound or
                // created.
                if (disposed) return@addListener
                runCatching {
                    // The listener runs only once the future is done, so get() returns at once.
                    // The provider is stored so that the failure branch and onDispose can unbind
                    // it.
                    val cameraProvider = future.get().also { provider = it }
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy,
                    // so results never trail behind a queue of old frames.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // ProcessCameraProvider is shared across the process. unbindAll releases
                    // whatever was bound before, including use cases from an earlier run of this
                    // effect, before the back camera is bound.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                    // The scanner client is created only after the bind succeeded, so a failed
                    // bind leaves nothing to close. It is kept in scanner so onDispose can close
                    // it.
                    val barcodeScanner = Tcv3BarcodeScanner.create().also { scanner = it }
                    // The analyzer reports on the analysis thread. Each outcome is posted to the
                    // main thread and dropped there if the effect has been disposed in the
                    // meantime.
                    val qrAnalyzer = QrImageAnalyzer(barcodeScanner) { outcome ->
                        mainExecutor.execute { if (!disposed) currentOnResult(outcome) }
                    }
                    analysis.setAnalyzer(analysisExecutor, qrAnalyzer)
                    currentOnAnalyzer(qrAnalyzer)
                }.onFailure {
                    // A failure anywhere in setup, including in the bind itself, first unbinds
                    // whatever may already be bound and then reports the failure to the screen.
                    provider?.unbindAll()
                    currentOnFailed()
                }
            }, mainExecutor)
        }.onFailure { currentOnFailed() }

        // disposed is set first, so results already posted to the main thread are dropped. Then
        // the use cases are unbound, the scanner client is closed, and the analysis thread is shut
        // down; shutdown lets a running task finish but accepts no new one.
        onDispose {
            disposed = true
            provider?.unbindAll()
            scanner?.close()
            analysisExecutor.shutdown()
        }
    }
}
