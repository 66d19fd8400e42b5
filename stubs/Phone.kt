// Stand-in for the phone around the app, under Robolectric: it starts the app as a phone does
// (KryptonApp, then MainActivity), taps what a user taps (a real touch on the Compose node that
// shows a text or content description) and types into the focused field, and does the OS's part:
// it answers the VPN consent dialog with OK, creates and starts (and destroys) the services the
// app asks for, and recreates the activity after a language change. It shows no pixels: the
// screen is read from the Compose semantics tree.
package fenverex.com.stubs

import android.app.Activity
import android.app.LocaleManager
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import fenverex.com.MainActivity
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

class Phone(intent: Intent? = null) {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    val activity: MainActivity get() = controller.get()
    val services = LinkedHashMap<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0
    private var locales = ""

    init {
        // Every phone has an ANDROID_ID; Robolectric's settings start without one.
        if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5eed0f1a2b3c4d5e")
        }
        // Frames come with the display's vsync as time passes, not back to back at one instant
        // (an endless animation, such as a spinner, would otherwise keep the clock from moving).
        ShadowChoreographer.setPaused(true)
        controller.setup()
        locales = appLocales()
        settle()
    }

    inline fun <reified T : Service> service(): T? = services[T::class.java]?.get() as T?

    /** Every text and content description on screen, top to bottom. */
    fun screen(): List<String> = root().nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
    }

    fun tap(label: String) {
        val node = root().nodes().firstOrNull { label in labels(it) }
            ?: error("nothing on screen reads \"$label\": ${screen()}")
        tap(node)
    }

    /** A real touch: ACTION_DOWN and ACTION_UP at the node's centre, through the window. */
    fun tap(node: SemanticsNode) {
        val bounds = node.boundsInWindow
        val x = (bounds.left + bounds.right) / 2
        val y = (bounds.top + bounds.bottom) / 2
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Types [text] into the focused field, as the keyboard does. */
    fun type(text: String) {
        val field = root().nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: error("no field has the focus")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    fun root(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return checkNotNull(find(activity.window.decorView)) { "no Compose view in the activity" }
    }

    /** Lets time pass (frames, the app's threads, the OS's part) until the screen stays the same for 3 s. */
    fun settle() {
        var last = emptyList<String>()
        var since = System.currentTimeMillis()
        val end = since + 30_000
        while (System.currentTimeMillis() - since < 3_000 && System.currentTimeMillis() < end) {
            val busy = step()
            val now = screen()
            if (busy || now != last) since = System.currentTimeMillis()
            last = now
        }
    }

    /** Steps time until [done] holds, for at most about [seconds] of real time. */
    fun waitFor(seconds: Int = 10, done: Phone.() -> Boolean) {
        repeat(seconds * 40) {
            if (done()) return
            step()
        }
        check(done()) { "still not there: ${screen()}" }
    }

    /**
     * One frame of the main looper, a little real time for the app's threads, then the OS's part.
     * Robolectric draws nothing, and Compose lays out changed content when drawing: the frame's
     * layout pass is asked for here, as Compose's own test rule does.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        root().measureAndLayoutForTest()
        Thread.sleep(10)
        return answerVpnConsent() or runServices() or followLocale()
    }

    private fun answerVpnConsent(): Boolean {
        val consent = VpnService.prepare(activity) ?: return false
        val started = shadowOf(activity).peekNextStartedActivityForResult() ?: return false
        if (!started.intent.filterEquals(consent)) return false
        shadowOf(activity).nextStartedActivityForResult
        // The user taps OK, and the system keeps the consent.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        return true
    }

    private fun runServices(): Boolean {
        var busy = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            busy = true
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
            busy = true
        }
        // A service that stopped itself is destroyed by the system.
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
            busy = true
        }
        return busy
    }

    /** The OS recreates the activity after LocaleManager gets a new language. */
    private fun followLocale(): Boolean {
        val now = appLocales()
        if (now == locales) return false
        locales = now
        controller.recreate()
        return true
    }

    private fun appLocales(): String =
        activity.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()

    private fun ViewRootForTest.nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(semanticsOwner.rootSemanticsNode)
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
}

/**
 * The start command's run (stubs/run): the backend stand-in on this machine, then the phone, which
 * takes the steps given as arguments and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneRun {
    @Test
    fun run() {
        val server = ProvisionServer().start()
        System.setProperty("krypton.api.url", server.url)
        try {
            val phone = Phone()
            show("start", phone)
            System.getProperty("phone.steps").orEmpty().lines().filter { it.isNotEmpty() }.forEach { step ->
                if (step.startsWith("type:")) phone.type(step.removePrefix("type:")) else phone.tap(step)
                show(step, phone)
            }
        } finally {
            server.stop()
        }
    }

    private fun show(step: String, phone: Phone) {
        println("== $step")
        phone.screen().forEach { println("   $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("phone.steps", args.joinToString("\n"))
            val result = JUnitCore().run(PhoneRun::class.java)
            result.failures.forEach { println("failed: " + (it.exception.message ?: it.trace)) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
