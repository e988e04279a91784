package tr.com.aldalia.tcv3ble.qr

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

/** Single place that decides which barcode formats the TCV3 QR scanner listens for. */
object Tcv3BarcodeScanner {
    /**
     * Limiting formats to QR keeps other barcodes out of decodeFirst's inputs.
     */
    fun create(): BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )
}
