package tr.com.aldalia.tcv3ble.qr

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import tr.com.aldalia.tcv3.ttoop.QrPayload

/**
 * ML Kit [ImageAnalysis.Analyzer]: feeds each camera frame to the barcode scanner and,
 * once a frame yields a result, stops reporting until [resume] is called.
 *
 * The decode is split out into pure [decodeFirst] so it can be tested without camera
 * or ML Kit types.
 */
class QrImageAnalyzer(
    private val scanner: BarcodeScanner = Tcv3BarcodeScanner.create(),
    private val onResult: (ScanOutcome) -> Unit,
) : ImageAnalysis.Analyzer {

    /**
     * Written on the listener's thread and by resume, read on the analysis thread.
     */
    @Volatile
    private var stopped = false

    /** Re-arms the analyzer for another scan; [stopped] never reverts on its own. */
    fun resume() {
        stopped = false
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // Frames that arrive while stopped, or carry no image, must still be closed, or the camera
        // stops delivering frames.
        if (stopped || mediaImage == null) {
            imageProxy.close()
            return
        }
        val input = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // Closing waits for the scan to complete, success or failure, because the media image must
        // stay open while ML Kit reads it.
        scanner.process(input)
            .addOnSuccessListener { barcodes ->
                if (stopped) return@addOnSuccessListener
                // Barcodes with no raw value are skipped; an empty list gives a null outcome.
                val outcome = decodeFirst(barcodes.mapNotNullTo(mutableListOf(), Barcode::getRawValue))
                if (outcome != null) {
                    // Set before the callback so frames still in flight are dropped by the check
                    // above and only one outcome is reported.
                    stopped = true
                    onResult(outcome)
                }
            }
            .addOnCompleteListener { imageProxy.close() }
    }

    companion object {
        /**
         * Picks the result for what one frame decoded: the first text that
         * [parses][QrPayload.parse] to a usable identity wins outright; failing that,
         * the first decoded text is reported as [ScanOutcome.Unrecognized]. A frame
         * with no barcode text at all returns null and the analyzer keeps scanning.
         */
        fun decodeFirst(rawTexts: List<String>): ScanOutcome? {
            for (raw in rawTexts) {
                val identity = QrPayload.parse(raw)
                if (identity != null && identity.isUsable) {
                    return ScanOutcome.Identified(identity)
                }
            }
            // For example, ["foo", "<usable QR>"] yields Identified, not Unrecognized("foo").
            return rawTexts.firstOrNull()?.let { ScanOutcome.Unrecognized(it) }
        }
    }
}
