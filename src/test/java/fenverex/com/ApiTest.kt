/*
 * Tests the app against scripted HTTP answers from a local mock server. `ownApi` points the app at
 * the test's own server, and the server hands each request's path to the test's answer function.
 * Where the answers must change from one request to the next, a concurrent queue or an atomic flag
 * carries them, because the server answers on its own thread. The checks cover a scripted phone
 * run, provisioning failures followed by retries, clearing a licence key, and how API refusals map
 * to messages.
 */
package fenverex.com

import androidx.lifecycle.ViewModelProvider
import fenverex.com.data.local.AppSettings
import fenverex.com.data.remote.KryptonProvisionApi
import fenverex.com.stubs.PhoneRun
import fenverex.com.ui.VpnViewModel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {
    @Test
    fun startCommandReachesReadyOnTheStandIn() {
        val out = mutableListOf<String>()
        // Two taps on accept are played, and every printed line is trimmed and collected.
        PhoneRun.play(listOf(s(R.string.accept), s(R.string.accept))) { out += it.trim() }
        // Only the lines after the last "== accept" marker are checked, which is the screen
        // printed after the second tap. The marker must be present, or lastIndexOf returns -1 and
        // subList throws.
        val last = out.subList(out.lastIndexOf("== " + s(R.string.accept)), out.size)
        // The meter is built from the app's own format strings: 0.0 MB used of 3.0 GB.
        listOf(
            s(R.string.status_disconnected), s(R.string.country_netherlands), s(R.string.free_plan),
            s(R.string.traffic_used_of, s(R.string.traffic_mb, 0.0), s(R.string.traffic_gb, 3.0)),
        ).forEach { assertTrue(last.toString(), it in last) }
    }

    @Test
    fun provisionFailuresShowTheirMessages() {
        // Provision requests take these answers in order: a link that is not a link, a 503 with an
        // error body, and a bare 429.
        val answers = ConcurrentLinkedQueue(
            listOf(
                provisioned(link = "not a link"),
                json("""{"error":"no free slots"}""", 503),
                MockResponse().setResponseCode(429),
            ),
        )
        // Once the queue is empty, poll returns null and provisioning succeeds. Every other path
        // gets a free status with nothing used.
        ownApi { path -> if (path == "/v1/provision") answers.poll() ?: provisioned() else freeStatus(0L) }
        // Both consents are stored before launch, so the app starts its bootstrap at once.
        consented()
        val phone = phone()
        // Each retry sends the next provision request, so the messages appear in the queue's
        // order.
        listOf(s(R.string.error_empty_subscription), "no free slots", s(R.string.error_rate_limit)).forEach {
            phone.shows(it)
            phone.tap(s(R.string.retry))
        }
        // The fourth attempt finds the queue empty and reaches Ready.
        phone.shows(s(R.string.country_netherlands))
    }

    @Test
    fun deleteKeyGoesBackToTheFreePlanOnlyWhenTheServerAgrees() {
        // The dispatcher thread reads this flag while the test flips it.
        val agrees = AtomicBoolean(false)
        ownApi { path ->
            when {
                path != "/v1/deactivate" -> freeApi { 0L }(path)
                // Once the server agrees, it answers with a free status holding 1 GiB (1 shl 30 =
                // 1073741824 bytes) used.
                agrees.get() -> freeStatus(1L shl 30)
                else -> json("""{"error":"try later"}""", 500)
            }
        }
        val phone = readyPhone()
        val vm = ViewModelProvider(phone.activity)[VpnViewModel::class.java]
        // The key is stored in its display form, upper-cased and grouped with dashes.
        vm.setLicenseKey("abcd efgh jkmn")
        vm.clearLicense()
        // The server's error text becomes the licence message, and the key stays.
        phone.waitFor { vm.state.value.licenseMessage == "try later" }
        assertEquals("ABCD-EFGH-JKMN", vm.state.value.licenseKey)
        agrees.set(true)
        vm.clearLicense()
        phone.waitFor { vm.state.value.licenseMessage == s(R.string.settings_license_cleared) }
        // The second clear empties the key both in the ViewModel state and in stored settings.
        assertEquals("", vm.state.value.licenseKey)
        assertEquals("", AppSettings(app).licenseKey)
        // The plan and the usage come from the body of the deactivate reply.
        assertEquals("free", vm.state.value.traffic.plan)
        assertEquals(1L shl 30, vm.state.value.traffic.usedBytes)
    }

    @Test
    fun refusalsMapToTheirMessages() {
        // Each request takes the next answer whatever its path.
        val answers = ConcurrentLinkedQueue(
            listOf(
                json("""{"error":"x","code":"used"}""", 400),
                json("""{"error":"x","code":"expired"}""", 400),
                json("""{"error":"x","code":"invalid"}""", 400),
                json("""{"error":"x"}""", 429),
                json("""<html>bad gateway</html>""", 502),
            ),
        )
        ownApi { answers.poll() }
        val api = KryptonProvisionApi(app)
        // Returns the message of the exception the call throws, or null if the call succeeds.
        fun refusal(call: () -> Unit) = runCatching(call).exceptionOrNull()?.message
        // A 400 is mapped by its code field (used, expired, invalid), not by its error text.
        assertEquals(s(R.string.error_key_used), refusal { api.activate("d", "ABCDEFGHJKMN") })
        assertEquals(s(R.string.error_key_expired), refusal { api.activate("d", "ABCDEFGHJKMN") })
        assertEquals(s(R.string.error_key_invalid), refusal { api.activate("d", "ABCDEFGHJKMN") })
        // A 429 with no code maps to the rate-limit message.
        assertEquals(s(R.string.error_rate_limit), refusal { api.activate("d", "ABCDEFGHJKMN") })
        // A 502 whose body is HTML gives the generic provision error.
        assertEquals(s(R.string.error_provision), refusal { api.provision("d") })
    }
}
