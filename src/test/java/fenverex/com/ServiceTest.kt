/*
 * Connects through the UI, which starts FenveRexService, and inspects the service's core, TUN
 * descriptor and active config. The tests cover speeds shown from core stats, stats limited to one
 * tag, cleanup on disconnect, the kill switch holding a dropped tunnel, a dropped tunnel without
 * the kill switch, split-tunnel config changes that restart the core, auto-connect from the launch
 * intent, and how VpnViewModel ranks service states.
 */
package fenverex.com

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import fenverex.com.data.local.AppSettings
import fenverex.com.stubs.Phone
import fenverex.com.ui.VpnUiState
import fenverex.com.ui.VpnViewModel
import fenverex.com.vpn.FenveRexService
import fenverex.com.xray.CoreController
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    /**
     * Taps connect, waits for the connected status and returns the running service. checkNotNull
     * fails the test if no service is running.
     */
    private fun Phone.connect(): FenveRexService {
        tap(s(R.string.cd_connect))
        shows(s(R.string.status_connected))
        return checkNotNull(service<FenveRexService>())
    }

    @Test
    fun connectRunsTheCoreAndShowsItsSpeeds() {
        val phone = readyPhone()
        val service = phone.connect()
        assertTrue(service.core!!.isRunning)
        // 1000 bytes read from the TUN in a second: 8 kbit/s up.
        FileOutputStream(service.tun!!.fileDescriptor).channel.write(ByteBuffer.wrap(ByteArray(1000)), 0)
        // Writing to the TUN at offset 0 is counted by the core as proxy uplink.
        phone.waitFor { service.core!!.queryStats("proxy", "uplink") == 1000L }
        // 1000 bytes in one second is 8000 bits, shown as 8.0 kbit/s.
        phone.shows("↑ " + s(R.string.speed_kbps, 8.0))
    }

    /** A core whose traffic all went out through another outbound. */
    class OtherTagCore {
        /**
         * Only the "direct" tag has traffic, while the all-outbound total is 500.
         */
        fun queryStats(tag: String, direction: String): Long = if (tag == "direct") 500L else 0L
        fun queryAllOutboundTrafficStats(direction: String): Long = 500L
    }

    @Test
    fun statsCountOnlyTheAskedTag() {
        // Asking for "proxy" gives 0, not the 500 all-outbound total.
        assertEquals(0L, CoreController(OtherTagCore()).queryStats("proxy", "downlink"))
    }

    @Test
    fun disconnectStopsTheCoreAndClosesTheTun() {
        val phone = readyPhone()
        val service = phone.connect()
        // The core and TUN are held before the tap so they can still be checked after the service
        // stops.
        val core = service.core!!
        val tun = service.tun!!
        phone.tap(s(R.string.cd_disconnect))
        phone.shows(s(R.string.status_disconnected))
        assertFalse(core.isRunning)
        // An invalid descriptor means the TUN was closed.
        assertFalse(tun.fileDescriptor.valid())
        assertNull(phone.service<FenveRexService>())
    }

    @Test
    fun killSwitchHoldsADroppedTunnelUntilTurnedOff() {
        // The kill switch is stored before launch.
        AppSettings(app).killSwitch = true
        val phone = readyPhone()
        val service = phone.connect()
        // Ending the core's loop makes the tunnel drop.
        service.core!!.stopLoop()
        phone.shows(s(R.string.status_blocked))
        // While Blocked, the TUN stays open.
        assertTrue(service.tun!!.fileDescriptor.valid())
        phone.tap(s(R.string.cd_settings))
        // The last switch is the kill switch; turning it off disconnects and stops the service.
        phone.tap(phone.switches().last())
        phone.shows(s(R.string.status_disconnected))
        assertNull(phone.service<FenveRexService>())
    }

    @Test
    fun withoutKillSwitchADroppedTunnelIsAnError() {
        val phone = readyPhone()
        phone.connect().core!!.stopLoop()
        // Without the kill switch, a drop shows an error and the service stops.
        phone.shows(s(R.string.error_dropped))
        assertNull(phone.service<FenveRexService>())
    }

    @Test
    fun splitTunnelRoutingFollowsTheSettingAndRestartsTheCore() {
        val phone = readyPhone()
        val service = phone.connect()
        val core = service.core!!
        // By default the active config contains split-tunnel routing rules, both by domain and by
        // IP range.
        assertTrue(service.activeConfig!!.contains("domain:rutracker.org"))
        assertTrue(service.activeConfig!!.contains("157.240.0.0/16"))
        phone.tap(s(R.string.cd_settings))
        // Turning split tunnel off rebuilds the config while connected.
        phone.tap(phone.switches().first())
        phone.shows(s(R.string.status_connected))
        // The core is replaced by a new instance, and the old one is stopped.
        assertNotSame(core, service.core)
        assertFalse(core.isRunning)
        assertFalse(service.activeConfig!!.contains("rutracker"))
        // Without split tunnel the config drops those rules and uses domainStrategy AsIs.
        assertTrue(service.activeConfig!!.contains("\"domainStrategy\":\"AsIs\""))
    }

    @Test
    fun autoConnectConnectsOnceReady() {
        consented()
        // The extra makes the app connect as soon as it is Ready, with no tap.
        val phone = phone(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_AUTO_CONNECT, true))
        phone.shows(s(R.string.status_connected))
        // Disconnected by the user, the app stays so when a language change recreates the activity.
        phone.tap(s(R.string.cd_disconnect))
        phone.tap(s(R.string.cd_settings))
        // Each language change recreates the activity.
        phone.tap("English")
        phone.tap("Русский")
        phone.tap(s(R.string.settings_back))
        phone.settle()
        // After the recreations the app stays disconnected; auto-connect does not run again.
        phone.shows(s(R.string.status_disconnected))
        assertNull(phone.service<FenveRexService>())
    }

    @Test
    fun serviceStatesRankAndWaitBehindSettings() {
        val phone = readyPhone()
        val vm = ViewModelProvider(phone.activity)[VpnViewModel::class.java]
        // Feeds a service state to the ViewModel and returns the resulting uiState.
        fun ui(connected: Boolean, blocked: Boolean, error: String?): VpnUiState {
            vm.onServiceStateChanged(connected, blocked, error)
            return vm.state.value.uiState
        }
        // Connected outranks both blocked and an error.
        assertEquals(VpnUiState.Connected, ui(connected = true, blocked = true, error = "x"))
        // Blocked outranks an error.
        assertEquals(VpnUiState.Blocked, ui(connected = false, blocked = true, error = "x"))
        assertEquals(VpnUiState.Error, ui(connected = false, blocked = false, error = "x"))
        // With no flag and no error the state returns to Ready.
        assertEquals(VpnUiState.Ready, ui(connected = false, blocked = false, error = null))
        vm.openSettings()
        // While settings are open, service changes do not replace the Settings state.
        assertEquals(VpnUiState.Settings, ui(connected = false, blocked = true, error = "dropped"))
        vm.closeSettings()
        // Closing settings shows the state that was held in the meantime.
        assertEquals(VpnUiState.Blocked, vm.state.value.uiState)
        // Turning the kill switch off while Blocked disconnects.
        vm.setKillSwitch(false)
        assertEquals(VpnUiState.Ready, vm.state.value.uiState)
        // Leaving Blocked this way starts the service with the STOP action.
        assertEquals(
            "fenverex.action.STOP",
            shadowOf(app).nextStartedService.action,
        )
    }
}
