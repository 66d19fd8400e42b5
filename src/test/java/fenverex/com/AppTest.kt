package fenverex.com

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import fenverex.com.data.local.UserConfigStore
import fenverex.com.data.local.userConfigStore
import fenverex.com.stubs.Phone
import fenverex.com.stubs.ProvisionServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A fresh install pointed at the backend stand-in; the phone plays the OS. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var backend: ProvisionServer

    @Before
    fun freshInstall() {
        backend = ProvisionServer().start()
        System.setProperty("krypton.api.url", backend.url)
        // Each test is a new process, but statics outlive a test in Robolectric's sandbox: the
        // DataStore keeps its values, and the ViewModel factory the first test's Application.
        runBlocking { app.userConfigStore.edit { it.clear() } }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private val phones = mutableListOf<Phone>()

    /** The app started as on a phone; it is closed when the test ends. */
    fun phone(intent: Intent? = null): Phone = Phone(intent).also { phones += it }

    private val ownApis = mutableListOf<MockWebServer>()

    /** The test's own API server in place of the stand-in: [answer] gets each request's path. */
    fun ownApi(answer: (String) -> MockResponse): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request.path.orEmpty())
        }
        start()
        ownApis += this
        System.setProperty("krypton.api.url", "http://127.0.0.1:$port")
    }

    @After
    fun closeApp() {
        phones.forEach { it.close() }
        backend.stop()
        ownApis.forEach { it.shutdown() }
    }

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Both consents given earlier. */
    fun consented() = runBlocking {
        UserConfigStore(app).setVpnConsent(true)
        UserConfigStore(app).setDataConsent(true)
    }

    /** Both consents given earlier, then the app started: it bootstraps to Ready. */
    fun readyPhone(): Phone {
        consented()
        return phone().apply {
            waitFor { s(R.string.country_netherlands) in screen() && s(R.string.provisioning) !in screen() }
        }
    }

    fun Phone.shows(text: String) = waitFor { text in screen() }

    /** The settings switches, top to bottom: split tunnel, then kill switch. */
    fun Phone.switches() = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    companion object {
        const val LINK = "vless://0b6a8c1e-7c55-4b7e-9a7e-2f3c1d0e9a11@nl.example.net:443" +
            "?encryption=none&type=ws&security=tls&sni=nl.example.net&host=nl.example.net&path=%2Fws#NL"

        fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

        fun provisioned(link: String = LINK) =
            json("""{"email":"u@example.net","shareLink":"$link","serverName":"NL","protocol":"VLESS"}""")

        fun freeStatus(used: Long) = json(
            """{"plan":"free","needsPayment":false,"usedBytes":$used,"limitBytes":3221225472,""" +
                """"remainingBytes":${3221225472L - used},"expiryTime":0,"enabled":true}""",
        )

        /** Provision and status answered: the free plan with [used] bytes used. */
        fun freeApi(used: () -> Long): (String) -> MockResponse = { path ->
            if (path == "/v1/provision") provisioned() else freeStatus(used())
        }
    }
}
