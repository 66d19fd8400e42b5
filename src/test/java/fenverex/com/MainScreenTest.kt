/*
 * Drives the main screen through Phone once the app is Ready. The tests cover what Ready shows, a
 * retry after a failed bootstrap, licence entry and its refusal, the settings switches and links,
 * the traffic meter updating from polling, and outward links. Each test that needs particular
 * answers scripts its own server through ownApi, and readyPhone waits until the country is shown
 * and provisioning is no longer shown.
 */
package fenverex.com

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import fenverex.com.data.local.AppSettings
import fenverex.com.legal.LegalCopy
import fenverex.com.stubs.Phone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    /**
     * A Double, so fractions such as 1.5 GiB can be turned into bytes.
     */
    private val gib = 1024.0 * 1024.0 * 1024.0

    @Test
    fun readyShowsServerPlanAndMeter() {
        val screen = readyPhone().screen()
        listOf(
            R.string.status_disconnected, R.string.country_netherlands, R.string.city_amsterdam,
            R.string.free_plan,
        ).forEach { assertTrue(screen.toString(), s(it) in screen) }
        // The meter text comes from the app's own format strings, so the number formatting matches
        // the locale.
        assertTrue(screen.toString(), s(R.string.traffic_used_of, s(R.string.traffic_mb, 0.0), s(R.string.traffic_gb, 3.0)) in screen)
    }

    @Test
    fun bootstrapFailureShowsTheErrorAndRetryReachesReady() {
        val down = AtomicBoolean(true)
        // While the flag is down, every path gets a 503 whose error text is shown.
        ownApi { path -> if (down.get()) json("""{"error":"maintenance"}""", 503) else freeApi { 0L }(path) }
        consented()
        val phone = phone()
        phone.shows("maintenance")
        down.set(false)
        // Retry runs the bootstrap again, and this time it succeeds.
        phone.tap(s(R.string.retry))
        phone.shows(s(R.string.free_plan))
        assertFalse("maintenance" in phone.screen())
    }

    @Test
    fun licenceCardActivatesAndShowsTheRefusal() {
        // Counts only the requests to /v1/activate; every other path is delegated to freeApi.
        val activations = AtomicInteger()
        ownApi { path ->
            if (path != "/v1/activate") return@ownApi freeApi { 0L }(path)
            activations.incrementAndGet()
            json("""{"error":"invalid key","code":"invalid"}""", 400)
        }
        val phone = readyPhone()
        phone.tap(s(R.string.activate_key))
        phone.shows(s(R.string.activate_section_title))
        // Tapping the hint gives focus to the key field, which type() then fills.
        phone.tap(s(R.string.settings_license_hint))
        // A short key is refused at once, from the keyboard's Done.
        phone.type("abc")
        // What is typed is shown upper-cased.
        phone.shows("ABC")
        // Invokes the IME action on the focused node. The short key is refused locally, so the
        // activation count stays 0.
        phone.focused().config[SemanticsActions.OnImeAction].action?.invoke()
        phone.shows(s(R.string.error_key_invalid))
        assertEquals(0, activations.get())
        phone.type("abcd efgh jkmn")
        // Spaces are shown as dashes between groups of four.
        phone.shows("ABCD-EFGH-JKMN")
        // Editing the key clears the earlier error.
        assertFalse(s(R.string.error_key_invalid) in phone.screen())
        phone.tap(s(R.string.settings_license_activate))
        // The complete key reaches the server, and its "invalid" code shows the same message, now
        // after one request.
        phone.shows(s(R.string.error_key_invalid))
        assertEquals(1, activations.get())
        phone.tap(s(R.string.settings_back))
        phone.shows(s(R.string.cd_connect))
    }

    @Test
    fun settingsSwitchesAreStoredAndLinksOpen() {
        val phone = readyPhone()
        phone.tap(s(R.string.cd_settings))
        phone.shows(s(R.string.settings_split_tunnel))
        // The split-tunnel switch starts on, so one tap turns it off.
        phone.tap(phone.switches()[0])
        assertFalse(AppSettings(app).splitTunnel)
        // The kill switch starts off, so one tap turns it on.
        phone.tap(phone.switches()[1])
        assertTrue(AppSettings(app).killSwitch)
        phone.tap(s(R.string.settings_system_vpn))
        // The system VPN entry launches the VPN settings intent, which the shadow reports as the
        // next started activity.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(phone.activity).nextStartedActivity.action)
        phone.tap(s(R.string.privacy_link))
        phone.shows(s(R.string.privacy_body))
        // The first back returns from privacy to settings, and the second returns to the main
        // screen.
        phone.tap(s(R.string.settings_back))
        phone.shows(s(R.string.settings_kill_switch_body))
        phone.tap(s(R.string.settings_back))
        phone.shows(s(R.string.cd_connect))
    }

    @Test
    fun trafficPollingUpdatesTheMeter() {
        // 1.5 GiB is 1610612736 bytes, shown as 1.5 GB of 3.0 GB.
        val used = AtomicLong((1.5 * gib).toLong())
        ownApi(freeApi { used.get() })
        val phone = readyPhone()
        phone.shows(s(R.string.traffic_used_of, s(R.string.traffic_gb, 1.5), s(R.string.traffic_gb, 3.0)))
        used.set(2L * 1024 * 1024 * 1024)
        // 40 is passed to waitFor because the new value shows only after the next status poll.
        phone.waitFor(40) { s(R.string.traffic_used_of, s(R.string.traffic_gb, 2.0), s(R.string.traffic_gb, 3.0)) in screen() }
    }

    @Test
    fun linksOpenTelegramEulaShopAndPrivacy() {
        val phone = readyPhone()
        // Taps the label and returns the intent the activity started.
        fun opened(label: String): Intent {
            phone.tap(label)
            return shadowOf(phone.activity).nextStartedActivity
        }
        assertEquals(LegalCopy.TELEGRAM_APP, opened(s(R.string.cd_telegram)).dataString)
        assertEquals("https://vpn-site.example", opened(s(R.string.eula)).dataString)
        assertEquals(LegalCopy.BUY_URL, opened(s(R.string.buy_key)).dataString)
        phone.tap(s(R.string.privacy_link))
        phone.shows(s(R.string.privacy_body))
        phone.tap(s(R.string.settings_back))
        phone.shows(s(R.string.cd_connect))
    }

    /**
     * Returns the first node whose Focused flag is true, and throws if no node has focus.
     */
    private fun Phone.focused() = nodes().first { it.config.getOrNull(SemanticsProperties.Focused) == true }
}
