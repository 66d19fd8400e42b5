// Stand-in for the Xray core library (libv2ray, a gomobile AAR that can't be had here), with the
// members that xray/Libv2ray.kt and xray/CoreController.kt call by reflection. A plain stand-in
// for the engine: it checks the config, reads the TUN descriptor and counts what it reads, and
// proxies nothing.
package libv2ray

import com.google.gson.JsonParser
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}

object Libv2ray {
    /** The stand-in reads no geo data and makes no XUDP, so there is nothing to set up. */
    @JvmStatic
    fun initCoreEnv(envPath: String, xudpBaseKey: String) = Unit

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile private var loop: Thread? = null
    private val uplink = AtomicLong()

    /** Refuses a config that is not JSON or has no "proxy" outbound; then reads [tunFd] until stopLoop. */
    fun startLoop(config: String, tunFd: Int) {
        val outbounds = JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds")
        require(outbounds?.any { it.asJsonObject["tag"]?.asString == "proxy" } == true) { "no proxy outbound" }
        val tun = FileInputStream(descriptor(tunFd))
        val reader = thread(start = false, isDaemon = true, name = "xray-stand-in") {
            val packet = ByteArray(1500)
            while (loop === Thread.currentThread()) {
                val n = runCatching { tun.read(packet) }.getOrDefault(-2)
                if (n == -2) break
                if (n > 0) uplink.addAndGet(n.toLong()) else Thread.sleep(20)
            }
        }
        loop = reader
        reader.start()
        handler.startup()
    }

    fun stopLoop() {
        loop ?: return
        loop = null
        handler.shutdown()
    }

    fun getIsRunning(): Boolean = loop != null

    /** Bytes really read from the TUN count as the proxy's uplink; nothing comes back down. */
    fun queryStats(tag: String, direct: String): Long =
        if (tag == "proxy" && direct == "uplink") uplink.get() else 0L

    fun queryAllOutboundTrafficStats(direct: String): Long = if (direct == "uplink") uplink.get() else 0L

    private fun descriptor(fd: Int): FileDescriptor = FileDescriptor().also {
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(it, fd)
    }
}
