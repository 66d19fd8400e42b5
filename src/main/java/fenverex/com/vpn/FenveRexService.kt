/*
 * Runs the VPN tunnel as a foreground service. onStartCommand either disconnects or calls connect.
 * connect builds the routed config, starts LocalDohStub, establishes the TUN interface, starts the
 * Xray core on its descriptor and begins a once-a-second stats tick. The fields tun, core,
 * activeConfig and doh are the state shared by connect, the stop paths and the core's shutdown
 * callback. Those shutdown callbacks are posted to the main looper before they touch that state.
 * The app learns the connection state and speeds only through ACTION_STATE and ACTION_STATS
 * broadcasts limited to its own package.
 */
package fenverex.com.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fenverex.com.R
import fenverex.com.data.local.AppSettings
import fenverex.com.xray.CoreCallbackHandler
import fenverex.com.xray.CoreController
import fenverex.com.xray.Libv2ray

/**
 * The tunnel: a TUN interface from VpnService.Builder with the Xray core reading it, DNS through
 * LocalDohStub on the network beneath the VPN, and the state told to the app by broadcasts.
 */
class FenveRexService : VpnService() {

    /**
     * The core's shutdown callback and the stats tick are posted here, so they run on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())
    internal var tun: ParcelFileDescriptor? = null
    internal var core: CoreController? = null
    /** The config the running core was started with. */
    internal var activeConfig: String? = null
    /**
     * Kept across restarts in connect, and stopped only by release.
     */
    private var doh: LocalDohStub? = null
    /**
     * The traffic counters read at the previous tick. statsTick subtracts them to get the bytes of
     * the last interval.
     */
    private var lastDown = 0L
    private var lastUp = 0L

    /**
     * A stop action, or an intent without a config (including a null intent), disconnects.
     * Anything else connects.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        if (intent?.action == ACTION_STOP || config == null) {
            disconnect()
            return START_NOT_STICKY
        }
        // start() uses startForegroundService, so the notification goes up before the slower
        // connect work begins.
        startForeground(NOTIFICATION_ID, notification(R.string.notif_connecting))
        connect(config)
        return START_NOT_STICKY
    }

    /** A second start while connected restarts the core with the new config (split tunnel toggled). */
    private fun connect(config: String) {
        // Stopping first clears core, so onCoreStopped ignores the old core's shutdown callback
        // instead of treating it as a drop.
        stopCore()
        val settings = AppSettings(this)
        val lists = BlockedSites.load(this)
        // The split tunnel setting and the blocked site lists are applied on every connect, so a
        // restart picks up a changed setting.
        val routed = XrayConfigBuilder.applySplitTunnel(config, settings.splitTunnel, lists.domains, lists.cidrs)
        // Taken before our own TUN exists, so the stub's DoH goes out on the network beneath it.
        val stub = doh ?: LocalDohStub(getSystemService(ConnectivityManager::class.java)?.activeNetwork).also { doh = it }
        // stub.start() returns the port the stub listens on, and withLocalDns writes that port
        // into the config.
        val full = withLocalDns(routed, stub.start())
        // An exception or a null from establish counts as failure and disconnects with the TUN
        // error.
        val fresh = runCatching { establish(full) }.getOrNull() ?: return disconnect(getString(R.string.error_tun))
        // The old descriptor is closed only after its replacement exists.
        tun?.close()
        tun = fresh
        val controller = runCatching {
            // Environment setup and core start both sit in runCatching, so either failure is
            // logged and ends in a disconnect with the Xray error.
            V2rayEnv.ensureInitialized(this)
            startCore(full, fresh.fd)
        }.getOrElse {
            Log.w(TAG, "core failed", it)
            return disconnect(getString(R.string.error_xray))
        }
        core = controller
        activeConfig = full
        // The counters reset with the new core, so the first stats tick measures from zero.
        lastDown = 0L
        lastUp = 0L
        // The first tick runs one STATS_MS after connecting, and each tick then reposts itself.
        main.postDelayed(statsTick, STATS_MS)
        updateNotification(R.string.notif_connected)
        broadcastState(connected = true)
    }

    private fun establish(config: String): ParcelFileDescriptor? {
        // The address and MTU of XrayConfigBuilder's tun inbound.
        val builder = Builder()
            .setSession(getString(R.string.vpn_session))
            .setMtu(1400)
            .addAddress("10.8.0.2", 32)
            .addDnsServer("8.8.8.8")
        // Every route but the server's own address, so the core reaches its server outside the tunnel.
        val server = proxyServerIpv4(config)
        // Without an IPv4 literal for the server, the single default route sends all IPv4 traffic
        // into the TUN.
        if (server != null) {
            // VpnRoutes yields address and prefix pairs that together cover IPv4 except the
            // server's address.
            VpnRoutes.ipv4CoveringAllExcept(server).forEach { (address, prefix) -> builder.addRoute(address, prefix) }
        } else {
            builder.addRoute("0.0.0.0", 0)
        }
        return builder.establish()
    }

    private fun startCore(config: String, tunFd: Int): CoreController {
        // lateinit lets the callback object refer to the very controller it is being passed to.
        lateinit var controller: CoreController
        controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup(): Long = 0L
            override fun shutdown(): Long {
                // Posted to the main thread and tagged with its own controller, so onCoreStopped
                // can tell a stale core from the current one.
                main.post { onCoreStopped(controller) }
                return 0L
            }
            override fun onEmitStatus(code: Long, msg: String?): Long {
                Log.i(TAG, "core status $code: $msg")
                return 0L
            }
        })
        // startLoop receives the config and the TUN descriptor. If it throws, the runCatching in
        // connect catches it.
        controller.startLoop(config, tunFd)
        return controller
    }

    /**
     * A core stopped by the user or by a restart is no longer [core], so only a drop gets here. With
     * the kill switch on the TUN stays up with nothing reading it, which holds all traffic.
     */
    private fun onCoreStopped(controller: CoreController) {
        // An older core stopping, or one that stopCore has already cleared, is ignored.
        if (core !== controller) return
        core = null
        main.removeCallbacks(statsTick)
        val dropped = getString(R.string.error_dropped)
        // With the kill switch on, the TUN and the foreground notification stay and the state is
        // reported as blocked. With it off, everything is torn down.
        if (AppSettings(this).killSwitch) {
            updateNotification(R.string.notif_blocked)
            broadcastState(blocked = true, error = dropped)
        } else {
            disconnect(dropped)
        }
    }

    /** Stops everything; [error] tells the app why, when it was not asked for. */
    private fun disconnect(error: String? = null) {
        // The order is: core first, then the TUN and the DoH stub, then the foreground
        // notification and the service, and finally the broadcast. The broadcast carries
        // connected=false and blocked=false.
        stopCore()
        release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        broadcastState(error = error)
    }

    private fun stopCore() {
        // Clearing core before stopLoop turns the shutdown callback that stopLoop triggers into a
        // no-op in onCoreStopped.
        val running = core ?: return
        core = null
        main.removeCallbacks(statsTick)
        // Any error from stopLoop is ignored.
        runCatching { running.stopLoop() }
    }

    private fun release() {
        runCatching { tun?.close() }
        tun = null
        activeConfig = null
        // The stub is stopped and dropped here, so the next connect creates a fresh one.
        doh?.stop()
        doh = null
    }

    /**
     * When the system destroys the service, this also stops the core and frees the tunnel, but it
     * sends no state broadcast.
     */
    override fun onDestroy() {
        stopCore()
        release()
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN away; it is handled as a plain stop.
     */
    override fun onRevoke() {
        disconnect()
    }

    private val statsTick = object : Runnable {
        override fun run() {
            // The tick stops without reposting once core is null.
            val running = core ?: return
            // A null from queryStats counts as 0.
            val down = running.queryStats("proxy", "downlink") ?: 0L
            val up = running.queryStats("proxy", "uplink") ?: 0L
            // Interval bytes become bits per second. For example, 125,000 new downlink bytes in a
            // 1,000 ms tick give 125,000 × 8 × 1000 / 1000 = 1,000,000, which VpnScreen shows in
            // Mbps. coerceAtLeast stops a counter that went down from producing a negative rate.
            sendBroadcast(
                Intent(ACTION_STATS).setPackage(packageName)
                    .putExtra("down_bps", (down - lastDown).coerceAtLeast(0L) * 8 * 1000 / STATS_MS)
                    .putExtra("up_bps", (up - lastUp).coerceAtLeast(0L) * 8 * 1000 / STATS_MS),
            )
            lastDown = down
            lastUp = up
            main.postDelayed(this, STATS_MS)
        }
    }

    /**
     * With no arguments it reports disconnected with no error. setPackage keeps the broadcast
     * inside this app.
     */
    private fun broadcastState(connected: Boolean = false, blocked: Boolean = false, error: String? = null) {
        sendBroadcast(
            Intent(ACTION_STATE).setPackage(packageName)
                .putExtra("connected", connected)
                .putExtra("blocked", blocked)
                .putExtra("error", error),
        )
    }

    private fun notification(text: Int): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android O on. Creating a channel that already
        // exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }
        // The notification's disconnect action sends ACTION_STOP back to onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, FenveRexService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(text))
            .setOngoing(true)
            .addAction(0, getString(R.string.notif_disconnect), stop)
            .build()
    }

    private fun updateNotification(text: Int) {
        // Posting under the same NOTIFICATION_ID replaces the foreground notification.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        private const val TAG = "FenveRex"
        private const val ACTION_STATE = "fenverex.action.STATE"
        private const val ACTION_STATS = "fenverex.action.STATS"
        private const val ACTION_STOP = "fenverex.action.STOP"
        private const val EXTRA_CONFIG = "config"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val STATS_MS = 1_000L
        private val IPV4 = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")

        /**
         * The config travels as the EXTRA_CONFIG string extra.
         */
        fun start(context: Context, config: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, FenveRexService::class.java).putExtra(EXTRA_CONFIG, config),
            )
        }

        /**
         * Starts the service with ACTION_STOP, which onStartCommand turns into a disconnect.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, FenveRexService::class.java).setAction(ACTION_STOP))
        }

        /** The proxy outbound's server address, when it is an IPv4 literal (a name is not resolved here). */
        private fun proxyServerIpv4(config: String): String? = runCatching {
            // A missing key, a non-object value or an absent proxy tag throws, and the whole
            // lookup yields null.
            val proxy = JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds")
                .map { it.asJsonObject }.first { it["tag"]?.asString == "proxy" }
            val settings = proxy.getAsJsonObject("settings")
            val server = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))[0].asJsonObject
            server["address"].asString
        }.getOrNull()?.takeIf { it.matches(IPV4) }

        /** Points the core's DNS at the loopback DoH stub. */
        private fun withLocalDns(config: String, port: Int): String = runCatching {
            // Replaces any existing DNS servers with one loopback entry at the stub's port,
            // creating the dns object if it is absent. On any parse error the config is returned
            // unchanged.
            val root = JsonParser.parseString(config).asJsonObject
            val dns = root.getAsJsonObject("dns") ?: JsonObject().also { root.add("dns", it) }
            dns.add("servers", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("address", "127.0.0.1")
                    addProperty("port", port)
                })
            })
            root.toString()
        }.getOrDefault(config)
    }
}
