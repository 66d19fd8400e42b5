/*
 * Checks that a first launch opens on the VPN disclosure: in Russian by default, and in English
 * once the stored language is English under the en qualifier.
 */
package fenverex.com

import fenverex.com.data.local.AppSettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class AppStartTest : AppTest() {
    @Test
    fun startsOnTheVpnDisclosureInRussian() {
        val screen = phone().apply { shows("Использование VPN") }.screen()
        assertTrue(screen.toString(), "Принять" in screen)
    }

    @Test
    @Config(qualifiers = "en")
    fun startsInEnglishUnderTheEnQualifier() {
        // The language is stored before phone() launches the activity.
        AppSettings(app).language = AppSettings.LANG_EN
        val screen = phone().apply { shows("VPN use") }.screen()
        assertTrue(screen.toString(), "Accept" in screen)
    }
}
