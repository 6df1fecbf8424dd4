// Stand-in for ML Kit's Barcode, which only the code scanner inside Google Play services builds.
// Only what MainActivity reads: the QR format constant and the scanned text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
