/*
 * Unit checks of the rules beneath the licence and traffic jobs: key normalising and display, the
 * TrafficStatus flags, how stabilize merges an old status with a new one, the traffic cache in
 * AppSettings, and the remaining-days and expiry formatting. No screen is involved; Robolectric
 * only supplies the Application that AppSettings needs.
 */
package fenverex.com

import fenverex.com.data.LicenseKeyFormat
import fenverex.com.data.TrafficStatus
import fenverex.com.data.local.AppSettings
import fenverex.com.ui.formatLicenseExpiry
import fenverex.com.ui.remainingLicenseDays
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the licence and traffic jobs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Bytes in a GiB and milliseconds in a day, both as Long.
     */
    private val gib = 1024L * 1024 * 1024
    private val day = 86_400_000L

    @Test
    fun licenseKeyFormat() {
        // display upper-cases the key, drops the spaces and groups it in fours with dashes.
        assertEquals("ABCD-EFGH-JKMN", LicenseKeyFormat.display("abcd efgh jkmn"))
        // Cyrillic look-alikes typed in a Russian layout.
        assertEquals("ABEK-MHPC-TYX2", LicenseKeyFormat.display("АВЕК МНРС ТУХ2"))
        // Punctuation, I, O, 0 and 1 are skipped, and nothing past 12 kept characters counts.
        assertEquals("ABCDEFGHJKMN", LicenseKeyFormat.normalize("a-b_c.d I O 0 1 efghjkmn pq"))
        // A partial key is grouped as far as it goes: six characters give ABCD-EF.
        assertEquals("ABCD-EF", LicenseKeyFormat.display("abcdef"))
        // Exactly four characters get no trailing dash.
        assertEquals("ABCD", LicenseKeyFormat.display("abcd"))
        assertTrue(LicenseKeyFormat.isComplete("abcd-efgh-jkmn"))
        // The 1 is skipped, which leaves only 11 kept characters, so the key is not complete.
        assertFalse(LicenseKeyFormat.isComplete("abcd-efgh-jkm1"))
    }

    @Test
    fun trafficFlagsAndStabilize() {
        // 1 GiB used of a 2 GiB limit gives a used fraction of 0.5.
        val free = TrafficStatus(usedBytes = gib, limitBytes = 2 * gib, remainingBytes = gib)
        assertTrue(free.showFreeMeter)
        assertEquals(0.5f, free.usedFraction)
        // A default status with no limit falls back to FREE_LIMIT_BYTES.
        assertEquals(TrafficStatus.FREE_LIMIT_BYTES, TrafficStatus().effectiveLimit)
        // Premium that still needs payment does not count as unlimited.
        assertFalse(TrafficStatus(plan = "premium", needsPayment = true).isUnlimited)
        val premium = TrafficStatus(plan = "premium")
        assertTrue(premium.isUnlimited)
        assertFalse(premium.showFreeMeter)
        assertEquals(0f, premium.usedFraction)

        // A complete free status is taken as it comes.
        assertEquals(free, TrafficStatus.stabilize(TrafficStatus(), free))
        // An incomplete one keeps the previous limit and usage.
        val patched = TrafficStatus.stabilize(free, TrafficStatus(plan = "other", limitBytes = 0, remainingBytes = -1))
        // The result carries the previous plan, "free", not the new "other".
        assertEquals(TrafficStatus(plan = "free", usedBytes = gib, limitBytes = 2 * gib, remainingBytes = gib), patched)
        // Premium keeps an unexpired earlier term over an expired new one, and the earlier usage.
        val now = System.currentTimeMillis()
        // The new term has expired and is disabled, so the earlier expiry, usage and enabled flag
        // all stay.
        val kept = TrafficStatus.stabilize(
            TrafficStatus(plan = "premium", usedBytes = 5, expiryTime = now + day),
            TrafficStatus(plan = "premium", expiryTime = now - day, enabled = false),
        )
        assertEquals(now + day, kept.expiryTime)
        assertEquals(5L, kept.usedBytes)
        assertTrue(kept.enabled)
        // A new premium term with a later expiry is taken together with its usage.
        val renewed = TrafficStatus.stabilize(kept, TrafficStatus(plan = "premium", usedBytes = 7, expiryTime = now + 9 * day))
        assertEquals(now + 9 * day, renewed.expiryTime)
        assertEquals(7L, renewed.usedBytes)
    }

    @Test
    fun trafficCacheKeepsTheEffectiveLimit() {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        // A fresh install has nothing cached.
        assertNull(settings.cachedTraffic())
        settings.cacheTraffic(TrafficStatus(usedBytes = 4 * gib, limitBytes = 0, remainingBytes = -3))
        // 4 GiB used against limit 0 and remaining -3 reads back with limit FREE_LIMIT_BYTES and
        // remaining 0.
        assertEquals(
            TrafficStatus(usedBytes = 4 * gib, limitBytes = TrafficStatus.FREE_LIMIT_BYTES, remainingBytes = 0),
            settings.cachedTraffic(),
        )
        val premium = TrafficStatus(plan = "premium", expiryTime = 42L, enabled = false)
        settings.cacheTraffic(premium)
        // A premium status round-trips unchanged, including expiry 42 and enabled false.
        assertEquals(premium, settings.cachedTraffic())
    }

    @Test
    fun licenceDaysAndExpiry() {
        val now = System.currentTimeMillis()
        // Premium with no expiry time has no day count.
        assertNull(remainingLicenseDays(TrafficStatus(plan = "premium")))
        // An expired premium term counts 0 days.
        assertEquals(0, remainingLicenseDays(TrafficStatus(plan = "premium", expiryTime = now - day)))
        // A free plan with a past expiry has no day count.
        assertNull(remainingLicenseDays(TrafficStatus(expiryTime = now - day)))
        // A part of a day counts as a whole one.
        assertEquals(2, remainingLicenseDays(TrafficStatus(plan = "premium", expiryTime = now + day + 3_600_000L)))
        // A non-premium status with a future expiry still counts, here 1 day for a minute left.
        assertEquals(1, remainingLicenseDays(TrafficStatus(expiryTime = now + 60_000L)))
        // An expiry of 0 formats to null.
        assertNull(formatLicenseExpiry(0L))
        // 2030-01-01 12:00 UTC.
        assertEquals("1 January 2030", formatLicenseExpiry(1_893_499_200_000L, Locale.US))
    }
}
