// Stand-in for ML Kit's GmsDocumentScanningResult: the picked images are the pages; a PDF (one JPEG a page) is written from them.
package com.google.mlkit.vision.documentscanner

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

class GmsDocumentScanningResult private constructor(val pages: List<Page>?, val pdf: Pdf?) {
    class Page(val imageUri: Uri)
    class Pdf(val uri: Uri, val pageCount: Int)

    companion object {
        internal var app: Context? = null
        internal var options: GmsDocumentScannerOptions? = null

        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            val c = app ?: return null
            val clip = data?.clipData
            var uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                       else listOfNotNull(data?.data)
            if (uris.isEmpty()) return null
            val o = options
            if (o != null && o.pageLimit > 0) uris = uris.take(o.pageLimit)
            val pdf = if (o == null || GmsDocumentScannerOptions.RESULT_FORMAT_PDF in o.formats)
                runCatching { writePdf(c, uris) }.getOrNull() else null
            return GmsDocumentScanningResult(uris.map { Page(it) }, pdf)
        }

        private fun jpeg(c: Context, u: Uri): Triple<ByteArray, Int, Int> {
            val bytes = c.contentResolver.openInputStream(u)!!.use { it.readBytes() }
            val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, b)
            if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
                return Triple(bytes, b.outWidth, b.outHeight)
            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val out = ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return Triple(out.toByteArray(), bm.width, bm.height)
        }

        /** A plain PDF 1.4: each page is one JPEG image (DCTDecode) filling an A4-wide page. */
        private fun writePdf(c: Context, uris: List<Uri>): Pdf {
            val dir = File(c.cacheDir, "docscan").apply { mkdirs() }
            val f = File(dir, "scan-${System.currentTimeMillis()}.pdf")
            val out = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            fun obj(body: ByteArray) { offsets += out.size(); out.write("${offsets.size} 0 obj\n".toByteArray()); out.write(body); out.write("\nendobj\n".toByteArray()) }
            out.write("%PDF-1.4\n".toByteArray())
            val n = uris.size
            // Objects: 1 catalog, 2 page tree, then for each page: page, image, content.
            obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
            obj("<< /Type /Pages /Kids [${(0 until n).joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count $n >>".toByteArray())
            uris.forEachIndexed { i, u ->
                val (jpg, w, h) = jpeg(c, u)
                val pw = 595f; val ph = if (w > 0) pw * h / w else 842f
                val id = 3 + i * 3
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pw $ph] /Resources << /XObject << /Im$i ${id + 1} 0 R >> >> /Contents ${id + 2} 0 R >>".toByteArray())
                obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpg.size} >>\nstream\n".toByteArray() + jpg + "\nendstream".toByteArray())
                val draw = "q $pw 0 0 $ph 0 0 cm /Im$i Do Q"
                obj("<< /Length ${draw.length} >>\nstream\n$draw\nendstream".toByteArray())
            }
            val xref = out.size()
            out.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
            offsets.forEach { out.write("%010d 00000 n \n".format(it).toByteArray()) }
            out.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
            f.writeBytes(out.toByteArray())
            return Pdf(Uri.fromFile(f), n)
        }
    }
}
