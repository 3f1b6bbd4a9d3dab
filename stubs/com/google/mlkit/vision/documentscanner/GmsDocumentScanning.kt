// Stand-in for ML Kit's GmsDocumentScanning: the scan intent is the image picker, the pages picked become the scan.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = Scanner(options)

    class Scanner(private val options: GmsDocumentScannerOptions) {
        fun getStartScanIntent(a: Activity): Task<IntentSender> {
            // The result is read later without a context: remember where to write the PDF.
            GmsDocumentScanningResult.app = a.applicationContext
            GmsDocumentScanningResult.options = options
            val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit != 1)
            return runCatching {
                Tasks.forResult(PendingIntent.getActivity(a, 0, pick, PendingIntent.FLAG_IMMUTABLE).intentSender)
            }.getOrElse { Tasks.forException(Exception(it)) }
        }
    }
}
