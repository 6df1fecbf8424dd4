// Stand-in for the ML Kit code scanner, which runs inside Google Play services on a device and
// can't be had here. It decodes nothing and answers nothing by itself: startScan() returns a real
// Task and keeps the scan open, and whoever plays the camera (a test or a try) finishes it.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = GmsBarcodeScanning.Scan().also { GmsBarcodeScanning.open = it }.source.task
}

object GmsBarcodeScanning {
    /** The scan the camera is on now; the camera's player finishes it. */
    @Volatile var open: Scan? = null

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()

    class Scan {
        private val cancellation = CancellationTokenSource()
        val source = TaskCompletionSource<Barcode>(cancellation.token)
        fun scanned(text: String) = source.setResult(Barcode(text))
        fun cancel() = cancellation.cancel()
        fun fail(reason: String) = source.setException(IllegalStateException(reason))
    }
}
