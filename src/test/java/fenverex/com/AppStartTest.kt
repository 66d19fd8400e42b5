package fenverex.com

import fenverex.com.data.local.AppSettings
import fenverex.com.stubs.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnTheVpnDisclosureInRussian() {
        val screen = Phone().screen()
        assertTrue(screen.toString(), "Использование VPN" in screen && "Принять" in screen)
    }

    @Test
    @Config(qualifiers = "en")
    fun startsInEnglishUnderTheEnQualifier() {
        AppSettings(RuntimeEnvironment.getApplication()).language = AppSettings.LANG_EN
        val screen = Phone().screen()
        assertTrue(screen.toString(), "VPN use" in screen && "Accept" in screen)
    }
}
