package com.telvenix.zhorik

import android.content.Context
import java.security.MessageDigest

/**
 * Оплаченный доступ к полному сейфу. Магазин присылает код SEIF-XXXX-XXXX-XXXX; код проверяется
 * без сети по списку SHA-256 выданных кодов. Своих кодов в этом списке нет, поэтому без
 * оплаты полный сейф не открывается (режим «только документы» бесплатен).
 */
object SeifUnlock {
    private val ISSUED = emptySet<String>()
    private val FORMAT = Regex("SEIF-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")

    fun isActive(c: Context): Boolean =
        c.getSharedPreferences("seif", Context.MODE_PRIVATE).getBoolean("paid", false)

    fun activate(c: Context, code: String): Boolean {
        val n = code.trim().uppercase()
        if (!FORMAT.matches(n)) return false
        val h = MessageDigest.getInstance("SHA-256").digest(n.toByteArray()).joinToString("") { "%02x".format(it) }
        if (h !in ISSUED) return false
        c.getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply()
        return true
    }
}
