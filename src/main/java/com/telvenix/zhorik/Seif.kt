package com.telvenix.zhorik

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище сейфа на телефоне. Записи (JSON), фото и файлы лежат в filesDir/seif зашифрованными
 * AES-256-GCM; ключ сейфа хранится обёрнутым ключом Android Keystore (где его нет — в закрытых
 * настройках приложения). Настоящий и ложный сейф — два отдельных списка записей.
 * Резерв (.sfd) шифруется ключом из пароля (PBKDF2), части «2 из 3» (.sfs) — случайным ключом,
 * разделённым по Шамиру: любые две части восстанавливают ключ, одна ничего не открывает.
 */
object Seif {
    /** Сейчас открыт ложный сейф. */
    @JvmField var decoy = false
    fun setDecoy(b: Boolean) { decoy = b }

    sealed class ImportResult {
        class Ok(val count: Int) : ImportResult()
        object Duress : ImportResult()
        object WrongPass : ImportResult()
    }

    private const val STORE = "zh_entries"
    private val BACKUP = "SEIF-SFD1".toByteArray()
    private val SHARE = "SEIF-SFS1".toByteArray()
    private const val ROUNDS = 150_000
    private val rnd = SecureRandom()

    // ---- записи ----

    fun load(c: Context): JSONArray = read(c, decoy)
    fun countOf(c: Context, decoy: Boolean): Int = read(c, decoy).length()

    fun add(c: Context, o: JSONObject) { write(c, load(c).put(o)) }

    fun update(c: Context, id: String, o: JSONObject) {
        val a = load(c)
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == id) a.put(i, o)
        write(c, a)
    }

    /** Удаляет запись вместе с её фото и файлами. */
    fun remove(c: Context, id: String) {
        val a = load(c); val kept = JSONArray()
        for (i in 0 until a.length()) {
            val e = a.getJSONObject(i)
            if (e.optString("id") == id) blobIds(e).forEach { deleteImage(c, it) } else kept.put(e)
        }
        write(c, kept)
    }

    fun newId(): String = ByteArray(16).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Выполняет [block] в настоящем (false) или ложном (true) сейфе и возвращает прежний. */
    fun inSpace(decoy: Boolean, block: () -> Unit) {
        val was = this.decoy
        this.decoy = decoy
        try { block() } finally { this.decoy = was }
    }

    // ---- фото и файлы (любые байты) ----

    fun putImage(c: Context, bytes: ByteArray): String = newId().also { replaceImage(c, it, bytes) }
    fun getImage(c: Context, id: String): ByteArray? =
        runCatching { blob(c, id).takeIf { it.exists() }?.let { open(key(c), it.readBytes()) } }.getOrNull()
    fun replaceImage(c: Context, id: String, bytes: ByteArray) { blob(c, id).writeBytes(seal(key(c), bytes)) }
    fun deleteImage(c: Context, id: String) { runCatching { blob(c, id).delete() } }

    // ---- резерв файлом ----

    /** Резерв текущего сейфа под паролем; docsOnly — только документы. */
    fun exportBytes(c: Context, pw: CharArray, docsOnly: Boolean = false): ByteArray {
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        return BACKUP + salt + seal(passKey(pw, salt), pack(c, docsOnly))
    }

    /** Возвращает число восстановленных записей; бросает при неверном пароле или испорченном файле. */
    fun importBytes(c: Context, bytes: ByteArray, pw: CharArray): Int {
        require(bytes.size > BACKUP.size + 16 && bytes.copyOf(BACKUP.size).contentEquals(BACKUP)) { "not a backup" }
        val salt = bytes.copyOfRange(BACKUP.size, BACKUP.size + 16)
        return unpack(c, open(passKey(pw, salt), bytes.copyOfRange(BACKUP.size + 16, bytes.size)))
    }

    fun importBackup(c: Context, raw: ByteArray, pass: String): ImportResult =
        runCatching { ImportResult.Ok(importBytes(c, raw, pass.toCharArray())) }.getOrElse { ImportResult.WrongPass }

    // ---- три части, любые две восстанавливают ----

    fun exportShares(c: Context): Array<ByteArray> {
        val k = ByteArray(32).also { rnd.nextBytes(it) }
        val body = seal(SecretKeySpec(k, "AES"), pack(c, false))
        val coef = ByteArray(32).also { rnd.nextBytes(it) }
        // f(x) = k + coef·x в GF(256), часть x хранит f(x) для каждого байта ключа
        return Array(3) { i ->
            val x = i + 1
            SHARE + byteArrayOf(x.toByte()) + ByteArray(32) { j -> (k[j].toInt() xor gmul(coef[j].toInt() and 255, x)).toByte() } + body
        }
    }

    /** Бросает, если части от разных сейфов или это одна и та же часть. */
    fun importShares(c: Context, a: ByteArray, b: ByteArray): Int {
        val h = SHARE.size
        for (s in listOf(a, b)) require(s.size > h + 33 && s.copyOf(h).contentEquals(SHARE)) { "not a share" }
        val xa = a[h].toInt() and 255; val xb = b[h].toInt() and 255
        require(xa != xb && xa in 1..3 && xb in 1..3) { "same share" }
        val body = a.copyOfRange(h + 33, a.size)
        require(body.contentEquals(b.copyOfRange(h + 33, b.size))) { "shares of different vaults" }
        // f(0) = (ya·xb + yb·xa) / (xa + xb), сложение в GF(256) — xor
        val inv = ginv(xa xor xb)
        val k = ByteArray(32) { j ->
            val ya = a[h + 1 + j].toInt() and 255; val yb = b[h + 1 + j].toInt() and 255
            gmul(gmul(ya, xb) xor gmul(yb, xa), inv).toByte()
        }
        return unpack(c, open(SecretKeySpec(k, "AES"), body))
    }

    // ---- внутреннее ----

    private fun dir(c: Context) = File(c.filesDir, "seif").apply { mkdirs() }
    private fun storeFile(c: Context, decoy: Boolean) = File(dir(c), if (decoy) "${STORE}_decoy.bin" else "$STORE.bin")
    private fun blob(c: Context, id: String): File {
        require(id.matches(Regex("[0-9a-f]{32}"))) { "bad id" }
        return File(File(dir(c), "blobs").apply { mkdirs() }, id)
    }

    private fun read(c: Context, decoy: Boolean): JSONArray {
        val f = storeFile(c, decoy)
        return if (f.exists()) JSONArray(String(open(key(c), f.readBytes()), Charsets.UTF_8)) else JSONArray()
    }

    private fun write(c: Context, a: JSONArray) {
        val f = storeFile(c, decoy)
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(seal(key(c), a.toString().toByteArray(Charsets.UTF_8)))
        check(tmp.renameTo(f)) { "store not written" }
    }

    private fun blobIds(e: JSONObject): List<String> {
        val ids = mutableListOf<String>()
        e.optJSONArray("imgs")?.let { a -> for (i in 0 until a.length()) ids += a.getString(i) }
        e.optJSONArray("files")?.let { a -> for (i in 0 until a.length()) ids += a.getJSONObject(i).optString("id") }
        return ids
    }

    private fun pack(c: Context, docsOnly: Boolean): ByteArray {
        val all = load(c); val entries = JSONArray(); val blobs = JSONObject()
        for (i in 0 until all.length()) {
            val e = all.getJSONObject(i)
            if (docsOnly && e.optString("kind") != "doc") continue
            entries.put(e)
            blobIds(e).forEach { id -> getImage(c, id)?.let { blobs.put(id, Base64.encodeToString(it, Base64.NO_WRAP)) } }
        }
        return JSONObject().put("entries", entries).put("blobs", blobs).toString().toByteArray(Charsets.UTF_8)
    }

    /** Записи резерва заменяют записи с тем же id, новые добавляются. */
    private fun unpack(c: Context, plain: ByteArray): Int {
        val j = JSONObject(String(plain, Charsets.UTF_8))
        val blobs = j.getJSONObject("blobs")
        blobs.keys().forEach { id -> replaceImage(c, id, Base64.decode(blobs.getString(id), Base64.NO_WRAP)) }
        val entries = j.getJSONArray("entries")
        val a = load(c)
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            val at = (0 until a.length()).firstOrNull { a.getJSONObject(it).optString("id") == e.optString("id") }
            if (at != null) a.put(at, e) else a.put(e)
        }
        write(c, a)
        return entries.length()
    }

    private fun seal(k: SecretKey, plain: ByteArray): ByteArray {
        val ci = Cipher.getInstance("AES/GCM/NoPadding")
        ci.init(Cipher.ENCRYPT_MODE, k)
        return ci.iv + ci.doFinal(plain)
    }

    private fun open(k: SecretKey, data: ByteArray): ByteArray {
        val ci = Cipher.getInstance("AES/GCM/NoPadding")
        ci.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, data, 0, 12))
        return ci.doFinal(data, 12, data.size - 12)
    }

    private fun passKey(pw: CharArray, salt: ByteArray): SecretKey {
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw, salt, ROUNDS, 256)).encoded
        return SecretKeySpec(raw, "AES")
    }

    /** Ключ сейфа: создаётся при первой записи; "w:" — обёрнут ключом Keystore, "p:" — Keystore нет. */
    private fun key(c: Context): SecretKey {
        val sp = c.getSharedPreferences("seif_key", Context.MODE_PRIVATE)
        sp.getString("k", null)?.let { s ->
            val raw = Base64.decode(s.substring(2), Base64.NO_WRAP)
            return SecretKeySpec(if (s.startsWith("w:")) open(keystoreKey(), raw) else raw, "AES")
        }
        val raw = ByteArray(32).also { rnd.nextBytes(it) }
        val saved = runCatching { "w:" + Base64.encodeToString(seal(keystoreKey(), raw), Base64.NO_WRAP) }
            .getOrElse { "p:" + Base64.encodeToString(raw, Base64.NO_WRAP) }
        sp.edit().putString("k", saved).commit()
        return SecretKeySpec(raw, "AES")
    }

    private fun keystoreKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey("seif_master", null) as? SecretKey)?.let { return it }
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder("seif_master", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return g.generateKey()
    }

    private fun gmul(a: Int, b: Int): Int {
        var x = a; var y = b; var r = 0
        while (y != 0) {
            if (y and 1 != 0) r = r xor x
            x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11B
            y = y shr 1
        }
        return r
    }

    private fun ginv(a: Int): Int { var r = 1; repeat(254) { r = gmul(r, a) }; return r }
}
