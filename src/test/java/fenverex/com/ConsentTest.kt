/*
 * Walks the consent screens in order: the VPN disclosure first, then the data disclosure.
 * Declining keeps the user on the same screen with a notice, and accepting is stored, so a
 * relaunch skips it. The language chips switch the text on screen and store the choice in
 * AppSettings.
 */
package fenverex.com

import android.Manifest
import fenverex.com.data.local.AppSettings
import fenverex.com.data.local.UserConfigStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConsentTest : AppTest() {
    @Test
    fun vpnDisclosureDeclineStaysAndAcceptIsKept() {
        val phone = phone()
        phone.shows(s(R.string.vpn_disclosure_title))
        phone.tap(s(R.string.decline))
        // After a decline the notice appears, but the disclosure title stays on screen.
        phone.shows(s(R.string.vpn_disclosure_declined))
        assertTrue(s(R.string.vpn_disclosure_title) in phone.screen())
        phone.tap(s(R.string.accept))
        phone.shows(s(R.string.data_disclosure_title))
        // A relaunch skips the consent already given.
        phone().shows(s(R.string.data_disclosure_title))
    }

    @Test
    fun dataDisclosureDeclinePrivacyAndAccept() {
        // With the VPN consent stored beforehand, launch opens directly on the data disclosure.
        runBlocking { UserConfigStore(app).setVpnConsent(true) }
        val phone = phone()
        phone.shows(s(R.string.data_disclosure_title))
        phone.tap(s(R.string.decline))
        phone.shows(s(R.string.data_disclosure_declined))
        // The privacy page opens from the disclosure, and back returns to the disclosure.
        phone.tap(s(R.string.privacy_link))
        phone.shows(s(R.string.privacy_body))
        phone.tap(s(R.string.settings_back))
        phone.shows(s(R.string.data_disclosure_title))
        phone.tap(s(R.string.accept))
        phone.shows(s(R.string.free_plan))
        // Accepting stores the data consent.
        assertTrue(runBlocking { UserConfigStore(app).hasDataConsent() })
        // Accepting also requests the notification permission, and the shadow records the last
        // permission request.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(phone.activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun languageChipsSwitchTheScreenAndAreStored() {
        val phone = phone()
        phone.shows("Использование VPN")
        // Each chip is labelled in its own language, so its label stays the same whichever
        // language is shown.
        phone.tap("English")
        phone.shows("VPN use")
        assertEquals(AppSettings.LANG_EN, AppSettings(app).language)
        phone.tap("Русский")
        phone.shows("Использование VPN")
        assertEquals(AppSettings.LANG_RU, AppSettings(app).language)
    }
}
