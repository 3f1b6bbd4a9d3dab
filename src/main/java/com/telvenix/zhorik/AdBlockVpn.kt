package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * DNS-блокировщик рекламы системного уровня.
 *
 * Поднимаем локальный VPN, где DNS-сервером устанавливаем 10.111.222.1 (свой адрес внутри туннеля).
 * Раз это выделенный фейковый DNS-сервер — Android шлёт в туннель только DNS, не весь трафик.
 * Мы читаем пакеты, ловим UDP:53 к 10.111.222.1, переправляем запрос в AdGuard DNS ЧЕРЕЗ protect()
 * (защищённый сокет — чтобы НЕ ПОПАСТЬ в петлю), а реплай пишем обратно. Так любая реклама
 * тихо отваливается ещё на этапе «тут такого имени нет» — без своего сервера и без root.
 */
class AdBlockVpn : VpnService() {

    companion object {
        const val FAKE_DNS = "10.111.222.1"
        private const val P = "adblock_on"

        /** DNS, куда уходят настоящие запросы. */
        val UPSTREAM = listOf("94.140.14.14", "94.140.15.15") // AdGuard DNS

        /**
         * Volatile because the reader thread polls it while the main thread clears it in shutdown.
         */
        @Volatile var running = false

        fun wanted(c: Context) = c.getSharedPreferences("zhorik", MODE_PRIVATE).getBoolean("adblock_on", false)
        fun setWanted(c: Context, v: Boolean) =
            c.getSharedPreferences("zhorik", MODE_PRIVATE).edit().putBoolean("adblock_on", v).apply()

        fun start(c: Context) {
            setWanted(c, true)
            c.startService(Intent(c, AdBlockVpn::class.java))
        }
        fun stop(c: Context) {
            setWanted(c, false)
            c.startService(Intent(c, AdBlockVpn::class.java).setAction("stop"))
        }

        /** Запустить снова, если блокировка включена, а VPN не работает и разрешение уже есть. */
        fun resumeIfWanted(c: Context) {
            // Only restarts when consent already exists, since a non-null prepare result needs an
            // Activity to ask the user.
            if (wanted(c) && !running && prepare(c) == null) {
                try { c.startService(Intent(c, AdBlockVpn::class.java)) } catch (_: Throwable) {}
            }
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") { shutdown(); stopSelf(); return START_NOT_STICKY }
        if (running) return START_STICKY

        val builder = Builder()
            .setSession("Жорик: без рекламы")
            .addAddress("10.111.222.2", 32)   // наш адрес внутри туннеля
            .addDnsServer(FAKE_DNS)           // все DNS системы — к нам
            .addRoute(FAKE_DNS, 32)           // в туннель ТОЛЬКО DNS-сервер, остальное мимо
            .setBlocking(true)
        try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) {}

        tun = try { builder.establish() } catch (_: Throwable) { null }
        if (tun == null) { stopSelf(); return START_NOT_STICKY }

        running = true
        val tunFd = tun!!.fileDescriptor
        val inp = FileInputStream(tunFd)
        val out = FileOutputStream(tunFd)

        reader = Thread {
            val buf = ByteArray(32767)
            while (running) {
                val n = try { inp.read(buf) } catch (_: Throwable) { -1 }
                // Zero-length reads are skipped; a negative count, also from a read failing after
                // close, ends the loop.
                if (n <= 0) { if (n < 0) break; continue }
                // Copied because buf is overwritten by the next read while a pool thread still
                // handles this packet.
                val pkt = buf.copyOf(n)
                pool.execute { runCatching { answer(pkt, out) } }
            }
        }.apply { isDaemon = true; start() }

        return START_STICKY
    }

    /** Разобрать IP-пакет; если это DNS-запрос — ответить через защищённый сокет. */
    private fun answer(pkt: ByteArray, out: FileOutputStream) {
        // 28 bytes is the smallest IPv4 header (20) plus the UDP header (8).
        if (pkt.size < 28) return
        val version = pkt[0].toInt() shr 4
        if (version != 4) return                 // только IPv4
        val proto = pkt[9].toInt() and 0xFF
        if (proto != 17) return                  // не UDP
        // IHL counts 32-bit words: first byte 0x45 gives 5 * 4 = 20, so the UDP header starts at
        // offset 20.
        val ihl = (pkt[0].toInt() and 0x0F) * 4
        val dstPort = ((pkt[ihl + 2].toInt() and 0xFF) shl 8) or (pkt[ihl + 3].toInt() and 0xFF)
        if (dstPort != 53) return

        // The DNS message is forwarded unchanged, so the reply keeps the query ID the client
        // expects.
        val dns = pkt.copyOfRange(ihl + 8, pkt.size)

        var resp: ByteArray? = null
        for (server in UPSTREAM) {
            resp = try {
                DatagramSocket().use { ds ->
                    protect(ds)                  // ВАЖНО: в обход VPN, иначе петля
                    // Worst case is two servers times 4 s, about 8 s before the query is dropped
                    // unanswered.
                    ds.soTimeout = 4000
                    ds.send(DatagramPacket(dns, dns.size, InetAddress.getByName(server), 53))
                    val buf = ByteArray(4096)
                    val rp = DatagramPacket(buf, buf.size)
                    ds.receive(rp)
                    buf.copyOf(rp.length)
                }
            } catch (_: Throwable) { null }
            if (resp != null) break
        }
        if (resp == null) return

        // Собираем IP+UDP ответ с поменянными местами src/dst.
        val total = 20 + 8 + resp.size
        val r = ByteArray(total)
        r[0] = 0x45                               // v4, IHL 5 (20 байт)
        // Total length is big-endian, e.g. a 100-byte reply gives 128 = 0x00 0x80.
        r[2] = (total shr 8).toByte(); r[3] = (total and 0xFF).toByte()
        r[6] = 0x40                               // Don't Fragment
        r[8] = 0x40                               // TTL 64
        r[9] = 17                                 // UDP
        // src (наш: 10.111.222.1) <- dst старого пакета; dst <- src старого
        System.arraycopy(pkt, 16, r, 12, 4)
        System.arraycopy(pkt, 12, r, 16, 4)
        // ip checksum
        var sum = 0
        // Checksum over the 20 header bytes while bytes 10 and 11 are still zero, with carries
        // folded back into 16 bits.
        for (i in 0 until 20 step 2) sum += ((r[i].toInt() and 0xFF) shl 8) or (r[i + 1].toInt() and 0xFF)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        val c = sum.inv() and 0xFFFF
        r[10] = (c shr 8).toByte(); r[11] = (c and 0xFF).toByte()
        // UDP: src-порт <- то, что было DST в запросе (53), dst-порт <- src порт запроса
        r[20] = pkt[ihl + 2]                      // src порт = исходный dst = 53
        r[21] = pkt[ihl + 3]
        r[22] = pkt[ihl + 0]                      // dst порт = исходный src
        r[23] = pkt[ihl + 1]
        val ulen = 8 + resp.size
        r[24] = (ulen shr 8).toByte(); r[25] = (ulen and 0xFF).toByte()
        // UDP checksum = 0 (разрешено для IPv4)
        System.arraycopy(resp, 0, r, 28, resp.size)

        // Up to four pool threads write here, so whole packets are serialized onto the tun
        // descriptor.
        synchronized(out) { out.write(r) }
    }

    private fun shutdown() {
        running = false
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
    }

    override fun onRevoke() { // разрешение VPN отозвано
        // Clearing the flag keeps resumeIfWanted from restarting after the user revoked consent.
        setWanted(this, false)
        shutdown(); stopSelf()
    }

    override fun onDestroy() { shutdown(); pool.shutdownNow(); super.onDestroy() }
}
