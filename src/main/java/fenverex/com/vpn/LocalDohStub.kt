package fenverex.com.vpn

import android.net.Network
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Answers DNS queries received on a loopback UDP socket by forwarding them over
 * DNS-over-HTTPS (application/dns-message), with a short-lived answer cache.
 */
class LocalDohStub(
    network: Network?,
    /** The DoH endpoints, tried in order; tests point them at this machine. */
    private val dohUrls: List<String> = DOH_URLS,
) {

    private var socket: DatagramSocket? = null
    /**
     * Only two workers run lookups, so at most two DoH calls are in flight even though the
     * dispatcher allows four; further queries wait in the pool queue. Idle workers end, so a
     * stopped stub leaves no threads behind.
     */
    private val resolver = (Executors.newFixedThreadPool(2) as ThreadPoolExecutor).apply {
        setKeepAliveTime(30, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            maxRequests = 4
            maxRequestsPerHost = 2
        })
        .apply {
            // Bind sockets to the given network when one is supplied.
            if (network != null) network.socketFactory?.let { socketFactory(it) }
        }
        .build()

    /** Starts the loopback stub; returns the port to point resolvers at. */
    fun start(): Int {
        // Closing a previous socket makes its blocked receive throw, which ends the old thread;
        // the cache is emptied too.
        stop()
        // Port 0 takes a free ephemeral port, which localPort reports back.
        val sock = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        socket = sock
        val thread = Thread({
            val buf = ByteArray(4096)
            while (!sock.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(pkt)
                } catch (_: Throwable) {
                    break // closed
                }
                // buf is reused by the next receive, so the query bytes are copied before another
                // thread sees them.
                val query = pkt.data.copyOf(pkt.length)
                val addr = pkt.socketAddress
                resolver.execute {
                    // When every endpoint fails, no reply is sent and the client is left to time
                    // out.
                    val answer = resolve(query) ?: return@execute
                    try {
                        sock.send(DatagramPacket(answer, answer.size, addr))
                    } catch (_: Throwable) {}
                }
            }
        }, "krypton-doh").apply { isDaemon = true }
        thread.start()
        Log.i(TAG, "java DoH stub 127.0.0.1:${sock.localPort}")
        return sock.localPort
    }

    fun stop() {
        try {
            socket?.close()
        } catch (_: Throwable) {
        }
        socket = null
        cache.clear()
    }

    private val cache = ConcurrentHashMap<String, CacheEntry>()

    private fun resolve(query: ByteArray): ByteArray? {
        val key = cacheKey(query)
        val now = System.currentTimeMillis()
        // Each answer is kept 60 s whatever the record TTLs inside it say; an expired entry is
        // removed only if it is still the same entry.
        cache[key]?.let { cached ->
            if (cached.expiresAt > now) return withQueryId(cached.answer, query)
            cache.remove(key, cached)
        }
        for (url in dohUrls) {
            val req = Request.Builder()
                .url(url)
                .header("accept", DNS_MESSAGE)
                .post(query.toRequestBody(DNS_MESSAGE.toMediaType()))
                .build()
            try {
                client.newCall(req).execute().use { rsp ->
                    if (!rsp.isSuccessful) {
                        Log.w(TAG, "DoH http ${rsp.code} $url")
                        // A non-2xx status, a missing body or any exception falls through to the
                        // next URL in order.
                        return@use
                    }
                    val answer = rsp.body?.bytes() ?: return@use
                    cache[key] = CacheEntry(answer, now + CACHE_TTL_MS)
                    // Expired entries go first, then extra keys are evicted in map iteration
                    // order, not by age, until 256 remain.
                    if (cache.size > CACHE_MAX) prune(now)
                    return withQueryId(answer, query)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "DoH failed $url: ${t.message}")
            }
        }
        return null
    }

    private fun prune(now: Long) {
        cache.entries.removeAll { it.value.expiresAt <= now }
        if (cache.size > CACHE_MAX) {
            cache.keys.take(cache.size - CACHE_MAX).forEach { cache.remove(it) }
        }
    }

    private data class CacheEntry(val answer: ByteArray, val expiresAt: Long)

    companion object {
        private const val TAG = "FenveRex"
        private const val DNS_MESSAGE = "application/dns-message"
        private const val CACHE_MAX = 256
        private const val CACHE_TTL_MS = 60_000L

        /** DoH endpoints addressed by IP (no bootstrap DNS needed), tried in order. */
        private val DOH_URLS = listOf(
            "https://8.8.8.8/dns-query",
            "https://9.9.9.9/dns-query",
        )

        /** DNS message id is the first two bytes; cache key is the query minus its id. */
        private fun cacheKey(query: ByteArray): String {
            // Queries that differ only in their id share one key, since both become "[0, 0, ...]"
            // plus the same remaining bytes.
            if (query.size < 2) return query.contentToString()
            val body = query.copyOf()
            body[0] = 0
            body[1] = 0
            return body.contentToString()
        }

        /** Re-stamps an upstream answer with the ORIGINAL query's id (cache hit or pass-through). */
        private fun withQueryId(answer: ByteArray, query: ByteArray): ByteArray {
            // Stored answers keep the id upstream sent, so cache hits and fresh answers alike get
            // the caller's id; input under two bytes passes through unchanged.
            if (answer.size < 2 || query.size < 2) return answer
            val out = answer.copyOf()
            out[0] = query[0]
            out[1] = query[1]
            return out
        }
    }
}
