// Stand-in for ML Kit's Google code scanner (it runs in Google Play services, a host program absent here): the camera
// is a device, a run sets the picture it sees; ZXing decodes it into the real Barcode of barcode-scanning-common.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.client.result.ParsedResult
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult
import com.google.zxing.common.HybridBinarizer

object GmsBarcodeScanning {
    /** What the camera sees while the scanner is open; null: the user closes the scanner without a code. */
    @JvmStatic var picture: Bitmap? = null

    fun getClient(context: Context) = GmsBarcodeScanner()

    class GmsBarcodeScanner {
        fun startScan(): Task<Barcode> {
            val p = picture ?: return Tasks.forCanceled()
            val px = IntArray(p.width * p.height).also { p.getPixels(it, 0, p.width, 0, 0, p.width, p.height) }
            val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(p.width, p.height, px)))
            return runCatching { MultiFormatReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)) }
                .fold({ Tasks.forResult(Barcode(Source(it, ResultParser.parseResult(it)))) },
                      { Tasks.forException(Exception("no code in the picture", it)) })
        }
    }

    /** The decoded code as ML Kit's Barcode reads it: links are URL bookmarks, WIFI: codes Wi-Fi, the rest text. */
    private class Source(private val r: Result, private val p: ParsedResult) : BarcodeSource {
        override fun getFormat() = if (r.barcodeFormat == BarcodeFormat.QR_CODE) Barcode.FORMAT_QR_CODE else Barcode.FORMAT_UNKNOWN
        override fun getValueType() = when (p) { is URIParsedResult -> Barcode.TYPE_URL; is WifiParsedResult -> Barcode.TYPE_WIFI; else -> Barcode.TYPE_TEXT }
        override fun getUrl() = (p as? URIParsedResult)?.let { Barcode.UrlBookmark(it.title, it.uri) }
        override fun getWifi() = (p as? WifiParsedResult)?.let {
            val type = when (it.networkEncryption) {
                "WEP" -> Barcode.WiFi.TYPE_WEP; "nopass", "", null -> Barcode.WiFi.TYPE_OPEN; else -> Barcode.WiFi.TYPE_WPA }
            Barcode.WiFi(it.ssid, it.password, type)
        }
        override fun getRawValue(): String = r.text
        override fun getDisplayValue(): String = p.displayResult
        override fun getRawBytes(): ByteArray? = r.rawBytes
        override fun getCornerPoints(): Array<Point>? = null
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
    }
}
