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
        frames()
    }

    inline fun <reified T : Service> service(): T? = services[T::class.java]?.get() as T?

    /**
     * The app is closed: its services and activity are destroyed and their last frames run, so
     * that nothing is left waiting for a frame (Compose's frame dispatcher outlives one run).
     */
    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** Every text, field text and content description on screen, top to bottom. */
    fun screen(): List<String> = nodes().flatMap(::labels)

    fun nodes(): List<SemanticsNode> = root().nodes()

    fun tap(label: String) {
        val node = nodes().firstOrNull { label in labels(it) }
            ?: error("nothing on screen reads \"$label\": ${screen()}")
        tap(node)
    }

    /** A real touch: ACTION_DOWN and ACTION_UP at the node's centre, through the window. */
    fun tap(node: SemanticsNode) {
        val bounds = scrollIntoView(node).boundsInWindow
        val x = (bounds.left + bounds.right) / 2
        val y = (bounds.top + bounds.bottom) / 2
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        frames()
    }

    /** A node below or above the visible part of its scrolling parent is scrolled to, as a finger would. */
    private fun scrollIntoView(node: SemanticsNode): SemanticsNode {
        val scroller = generateSequence(node.parent) { it.parent }
            .firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return node
        val top = node.positionInWindow.y
        val bottom = top + node.size.height
        val visible = scroller.boundsInWindow
        val dy = when {
            top < visible.top -> top - visible.top
            bottom > visible.bottom -> bottom - visible.bottom
            else -> return node
        }
        scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
        // The scroll is animated, and a touch while it runs only stops it.
        val start = node.positionInWindow
        var last = start
        var still = 0
        repeat(100) {
            frames()
            val now = nodes().first { it.id == node.id }
            still = if (now.positionInWindow == last) still + 1 else 0
            if (now.positionInWindow != start && still == 3) return now
            last = now.positionInWindow
        }
        error("could not scroll to $node")
    }

    /** Types [text] into the focused field, as the keyboard does. */
    fun type(text: String) {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: error("no field has the focus")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        frames()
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

    fun frames() = repeat(5) { step() }

    /** Steps time until [done] holds, for at most about [seconds] of real time. */
    fun waitFor(seconds: Int = 20, done: Phone.() -> Boolean) {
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
        // The new window's first layout pass must run at once: the frame already due is let
        // through, and frames flow freely meanwhile.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        controller.recreate()
        ShadowChoreographer.setPaused(true)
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
            node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })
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
            play(System.getProperty("phone.steps").orEmpty().lines().filter { it.isNotEmpty() }, ::println)
        } finally {
            server.stop()
        }
    }

    companion object {
        /** Takes [steps] on a new phone, giving [out] the screen at the start and after each step. */
        fun play(steps: List<String>, out: (String) -> Unit) {
            val phone = Phone()
            fun show(step: String) {
                phone.settle()
                out("== $step")
                phone.screen().forEach { out("   $it") }
            }
            show("start")
            steps.forEach { step ->
                if (step.startsWith("type:")) phone.type(step.removePrefix("type:")) else phone.tap(step)
                show(step)
            }
            phone.close()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("phone.steps", args.joinToString("\n"))
            val result = JUnitCore().run(PhoneRun::class.java)
            result.failures.forEach { println("failed: " + (it.exception.message ?: it.trace)) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
